/*
 * Handles a click on a contact in the favorite picker. With one known phone, it picks that phone
 * directly. Otherwise it opens the phone picker by storing the contact in the shared state.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone

class FavoritePickAction(
    private val singlePhone: ContactPhone?,
    private val isFavoriteCheck: (contactId: String, normalizedPhone: String) -> Boolean,
    private val contact: AddressBookContact,
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
    private val phonePickerFor: MutableState<AddressBookContact?>,
) : () -> Unit {
    override fun invoke() {
        val only = singlePhone
        if (only != null) {
            // If that single number is already a favorite, the click does nothing.
            if (!isFavoriteCheck(contact.id, only.normalizedNumber)) {
                onPick(contact, only)
            }
        } else {
            // Several numbers: open the phone picker for this contact
            phonePickerFor.value = contact
        }
    }
}
