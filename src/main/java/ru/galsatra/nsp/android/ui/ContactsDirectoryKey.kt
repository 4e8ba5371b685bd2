/*
 * Adapts a key function that takes an index and an item into an index-only key lookup for the lazy
 * list.
 */
package ru.galsatra.nsp.android.ui

internal class ContactsDirectoryKey(
    private val items: List<ContactDirectoryItem>,
    private val key: (index: Int, item: ContactDirectoryItem) -> Any
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
