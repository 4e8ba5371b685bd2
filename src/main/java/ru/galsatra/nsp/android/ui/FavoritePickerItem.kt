/*
 * Renders one row of a lazy contact picker. It reads the contact at the given position and derives
 * the row's secondary text. It works out whether every number of that contact is already a
 * favorite. It wraps a remembered click action around the shared phonePickerFor state. Whether the
 * divider shows depends on the filtered list, not on items.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone

class FavoritePickerItem(
    private val items: List<AddressBookContact>,
    private val isFavoriteCheck: (String, String) -> Boolean,
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
    private val filtered: List<AddressBookContact>,
    private val phonePickerFor: MutableState<AddressBookContact?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items[index]
        // This is null when the contact has zero numbers or several, and the secondary text then
        // falls back to a count label.
        val single = contact.phoneNumbers.singleOrNull()
        // all returns true for a contact with no phone numbers, so such a contact shows as already
        // favorite.
        val alreadyFavorite = contact.phoneNumbers.all { isFavoriteCheck(contact.id, it.normalizedNumber) }
        FavoritePickerRow(
            contact = contact,
            secondaryText = single?.displayLabel ?: phoneCountLabel(contact.phoneNumbers.size),
            alreadyFavorite = alreadyFavorite,
            onClick = remember(single, isFavoriteCheck, contact, onPick) {
                // Recomposition reuses this action object until one of the remember keys changes;
                // phonePickerFor is not one of the keys.
                FavoritePickAction(
                    singlePhone = single,
                    isFavoriteCheck = isFavoriteCheck,
                    contact = contact,
                    onPick = onPick,
                    phonePickerFor = phonePickerFor,
                )
            },
            showDivider = index < filtered.lastIndex,
        )
    }
}
