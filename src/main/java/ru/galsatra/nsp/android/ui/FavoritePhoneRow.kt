/*
 * Draws one selectable phone-number row for a contact inside a lazy list. Invoking the class with
 * an index looks up that phone and asks isFavoriteCheck whether this contact and number are
 * already a favorite. That one answer both turns clicking off and picks the icon. The label and
 * formatted number sit in a weighted column beside the icon, with a divider below.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone
import ru.galsatra.nsp.android.formatPhoneNumberForDisplay

/**
 * Holds the phones, the favorite test, the owning contact and the pick callback, so the row
 * content can be invoked with just a list scope and an index.
 */
class FavoritePhoneRow(
    private val items: List<ContactPhone>,
    private val isFavoriteCheck: (contactId: String, normalizedPhone: String) -> Boolean,
    private val contact: AddressBookContact,
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, or this lookup throws.
        val phone = items[index]
        // The test uses normalizedNumber, while phoneNumber is the form shown to the user below.
        val fav = isFavoriteCheck(contact.id, phone.normalizedNumber)
        // A number that is already a favorite leaves the row unclickable, so it cannot be picked
        // again.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !fav, onClick = FavoritePhonePickAction(onPick, contact, phone)),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A blank label, whether empty or only spaces, falls back to a fixed
                    // placeholder text.
                    Text(
                        text = phone.displayLabel.ifBlank { "Номер" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = phone.phoneNumber.formatPhoneNumberForDisplay(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // A check icon in the secondary color marks an existing favorite, and an add icon
                // in the primary color marks one that can still be picked.
                Icon(
                    imageVector = if (fav) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircle,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (fav) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                )
            }
            // Each row except the last gets a divider, judged against the contact's phoneNumbers
            // rather than items. With three numbers, indexes 0 and 1 get a divider and index 2
            // does not.
            if (index < contact.phoneNumbers.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
    }
}
