/*
 * Gives each lazy-list index a content type, so headers and contact rows get separate types.
 */
package ru.galsatra.nsp.android.ui

internal class ContactsDirectoryContentType(
    private val items: List<ContactDirectoryItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = if (items[index].headerTitle != null) {
        "contact_header"
    } else {
        "contact_row"
    }
}
