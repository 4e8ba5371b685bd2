package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AddressBookContact

internal class ContactPickerContentType(
    private val items: List<AddressBookContact>,
) : (Int) -> Any? {
    /**
     * Still throws for an index outside items, even though the result ignores the item.
     */
    override fun invoke(index: Int): Any? {
        // The item is read but every contact row shares one content type.
        items[index]
        return "message_contact_picker"
    }
}
