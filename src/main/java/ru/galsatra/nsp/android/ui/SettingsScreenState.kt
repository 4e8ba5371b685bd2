package ru.galsatra.nsp.android.ui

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
