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
 * Read-only settings view built from AppShellState. Nullable modem, schedule and WAN responses
 * stay null until loaded, with their isLoading/isPerforming/isSaving flags tracking requests in
 * flight; lastError is null when no error is shown.
 */
public data class SettingsScreenState(
    public val enrollment: EnrollmentState,
    public val contactsAccessState: ContactsAccessState,
    public val addressBookCount: Int,
    public val smsNotificationsHideMessageBody: Boolean,
    public val silenceUnknownCallers: Boolean,
    public val showsFavoritesTab: Boolean,
    public val showsRecentsTab: Boolean,
    public val modemStatus: ModemStatusResponse?,
    public val isLoadingModemStatus: Boolean,
    public val isPerformingModemAction: Boolean,
    public val modemControlStatus: String?,
    public val modemSchedule: ModemScheduleResponse?,
    public val isLoadingModemSchedule: Boolean,
    public val isSavingModemSchedule: Boolean,
    public val wanStatus: WANStatusResponse?,
    public val isLoadingWanStatus: Boolean,
    public val isPerformingWanAction: Boolean,
    public val wanControlStatus: String?,
    public val callerIdSnapshot: CallerIdSnapshot,
    public val blockedNumbers: List<BlockedNumber>,
    public val lastError: String?,
) {
    /**
     * Derived from the list on each read, so the count can never disagree with blockedNumbers;
     * zero when the list is empty.
     */
    public val blockedNumbersCount: Int
        get() = blockedNumbers.size
}

/**
 * Copies shell state field by field into the settings view. Only addressBook is reduced, to its
 * size, so the screen never holds the contacts themselves. blockedNumbers is passed as the same
 * list reference, so blockedNumbersCount follows it.
 */
public fun AppShellState.toSettingsScreenState(): SettingsScreenState {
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
