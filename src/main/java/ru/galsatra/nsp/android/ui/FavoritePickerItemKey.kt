/*
 * Turns an (index, contact) key function into an index-only one by looking the contact up in
 * items.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AddressBookContact

class FavoritePickerItemKey(
    private val key: (index: Int, item: AddressBookContact) -> Any,
    private val items: List<AddressBookContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
