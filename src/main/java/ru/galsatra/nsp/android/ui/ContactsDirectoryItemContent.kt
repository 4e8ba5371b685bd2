/*
 * Renders the item at an index as a section header or, for a contact, as a row. directoryItems is
 * read at index + 1 to decide whether the row continues its section, so its indices must line up
 * with items.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AddressBookContact

internal class ContactsDirectoryItemContent(
    private val items: List<ContactDirectoryItem>,
    private val directoryItems: List<ContactDirectoryItem>,
    private val onContactTap: (AddressBookContact) -> Unit
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val headerTitle = item.headerTitle
        val contact = item.contact
        // An item with neither header nor contact renders nothing.
        if (headerTitle != null) {
            ContactSectionHeader(headerTitle)
        } else if (contact != null) {
            // True when the next item is another contact of the same section
            val hasNextInSection: Boolean
            // For example, contacts at 4 and 5 both in section B give true at 4, while a header,
            // another section or no item at 5 gives false.
            if (directoryItems.getOrNull(index + 1)?.sectionTitle == item.sectionTitle &&
                directoryItems.getOrNull(index + 1)?.contact != null) {
                hasNextInSection = true
            } else {
                hasNextInSection = false
            }
            // remember keeps one click lambda across recompositions while onContactTap and contact
            // stay the same.
            val onContactClick: () -> Unit = remember(onContactTap, contact) { { onContactTap(contact) } }
            ContactDirectoryRow(contact, hasNextInSection, onContactClick)
        }
    }
}
