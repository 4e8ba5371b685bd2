/*
 * Renders one phone row of a lazy picker list by index. Tapping it calls onPick with the fixed
 * contact current and that row's phone. The scope argument is not used.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.galsatra.nsp.android.AddressBookContact
import ru.galsatra.nsp.android.ContactPhone

internal class PhonePickerItem(
    private val items: List<ContactPhone>,
    private val onPick: (AddressBookContact, ContactPhone) -> Unit,
    private val current: AddressBookContact,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val phone = items[index]
        PhonePickerRow(phone) { onPick(current, phone) }
    }
}
