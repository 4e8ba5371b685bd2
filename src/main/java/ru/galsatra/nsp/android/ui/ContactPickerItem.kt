/*
 * Renders one contact row of a lazy picker list by index and picks the row's hint and tap action
 * from the contact's phone numbers. A tap with exactly one number calls onPick at once; with zero
 * or several, the contact goes to setPhonePickerFor with the phonePickerFor state.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone

internal class ContactPickerItem(
    private val items: List<AddressBookContact>,
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
    private val phonePickerFor: MutableState<AddressBookContact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        val contactPhone = contact.phoneNumbers.singleOrNull()
        // singleOrNull is null for zero or several numbers, so three numbers give
        // phoneCountLabel(3).
        val phoneHint = contactPhone?.displayLabel ?: phoneCountLabel(contact.phoneNumbers.size)
        // The last shown row gets no divider.
        val showDivider = index < items.lastIndex
        MessageContactPickerRow(
            contact = contact,
            phoneHint = phoneHint,
            showDivider = showDivider,
        ) {
            contact.phoneNumbers.singleOrNull()
                ?.let { onPick(contact, it) } ?: setPhonePickerFor(phonePickerFor, contact)
        }
    }
}
