/*
 * Reports one shared content type for every picker contact row. Reading items[index] first makes a
 * bad index throw.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AddressBookContact

class FavoritePickerContentType(
    private val items: List<AddressBookContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return "favorite_picker_contact"
    }
}
