/*
 * Binds a contact and one of its phones into a no-argument action that passes both to onPick.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone

internal class FavoritePhonePickAction(
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
    private val contact: AddressBookContact,
    private val phone: ContactPhone
) : () -> Unit {

    override fun invoke() {
        onPick(contact, phone)
    }
}
