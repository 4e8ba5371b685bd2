/*
 * Builds a read-only snapshot of the app shell state holding only what the settings screen needs.
 * The mapping passes each field through under the same name, except the address book, which is
 * reduced to its size. Because the constructor has no default values, any field added to
 * SettingsScreenState must also be set in the mapping.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppShellState
import ru.galsatra.nsp.android.CallerIdSnapshot
import ru.galsatra.nsp.android.ContactsAccessState
import ru.galsatra.nsp.android.EnrollmentState
import ru.galsatra.nsp.android.core.network.ModemScheduleResponse
import ru.galsatra.nsp.android.core.network.ModemStatusResponse
import ru.galsatra.nsp.android.core.network.WANStatusResponse
import ru.galsatra.nsp.android.core.storage.BlockedNumber

/**
 * As a data class, two snapshots built from the same shell values compare equal field by field.
 */
data class SettingsScreenState(
    val enrollment: EnrollmentState,
    val contactsAccessState: ContactsAccessState,
    val addressBookCount: Int,
    val smsNotificationsHideMessageBody: Boolean,
    val silenceUnknownCallers: Boolean,
    val showsFavoritesTab: Boolean,
    val showsRecentsTab: Boolean,
    val modemStatus: ModemStatusResponse?,
    val isLoadingModemStatus: Boolean,
    val isPerformingModemAction: Boolean,
    val modemControlStatus: String?,
    val modemSchedule: ModemScheduleResponse?,
    val isLoadingModemSchedule: Boolean,
    val isSavingModemSchedule: Boolean,
    val wanStatus: WANStatusResponse?,
    val isLoadingWanStatus: Boolean,
    val isPerformingWanAction: Boolean,
    val wanControlStatus: String?,
    val callerIdSnapshot: CallerIdSnapshot,
    val blockedNumbers: List<BlockedNumber>,
    val lastError: String?,
) {
    /**
     * Computed from blockedNumbers on every read rather than stored, so it cannot drift from the
     * list; an empty list gives 0.
     */
    val blockedNumbersCount: Int
        get() = blockedNumbers.size
}

/**
 * Only the address book's size reaches the screen, not its entries; for example, an address book
 * of three entries gives an addressBookCount of 3.
 */
fun AppShellState.toSettingsScreenState(): SettingsScreenState {
    // Named arguments keep each value tied to its parameter, so reordering the constructor cannot
    // silently swap fields of the same type.
    return SettingsScreenState(
        enrollment = enrollment,
        contactsAccessState = contactsAccessState,
        addressBookCount = addressBook.size,
        smsNotificationsHideMessageBody = smsNotificationsHideMessageBody,
        silenceUnknownCallers = silenceUnknownCallers,
        showsFavoritesTab = showsFavoritesTab,
        showsRecentsTab = showsRecentsTab,
        modemStatus = modemStatus,
        isLoadingModemStatus = isLoadingModemStatus,
        isPerformingModemAction = isPerformingModemAction,
        modemControlStatus = modemControlStatus,
        modemSchedule = modemSchedule,
        isLoadingModemSchedule = isLoadingModemSchedule,
        isSavingModemSchedule = isSavingModemSchedule,
        wanStatus = wanStatus,
        isLoadingWanStatus = isLoadingWanStatus,
        isPerformingWanAction = isPerformingWanAction,
        wanControlStatus = wanControlStatus,
        callerIdSnapshot = callerIdSnapshot,
        blockedNumbers = blockedNumbers,
        lastError = lastError,
    )
}
