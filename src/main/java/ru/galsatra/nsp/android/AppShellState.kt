/*
 * Holds the app shell's whole screen state in one immutable value: the selected tab, enrollment,
 * call and message history, contacts, settings flags, modem and WAN status, caller ID, blocked
 * numbers, errors and app update info. As a data class, it is changed by building a new instance
 * with copy.
 */
package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.ModemScheduleResponse
import ru.galsatra.nsp.android.core.network.ModemStatusResponse
import ru.galsatra.nsp.android.core.network.WANStatusResponse
import ru.galsatra.nsp.android.core.storage.BlockedNumber

/**
 * Every property has a default, so AppShellState() starts on the Calls tab with empty lists,
 * contacts access NotDetermined, both tab flags true, and null statuses and errors.
 */
data class AppShellState(
    val selectedTab: AppTab = AppTab.Calls,
    val enrollment: EnrollmentState = EnrollmentState(),
    val hasLoadedEnrollment: Boolean = false,
    val activeCall: ActiveCallState? = null,
    val recentCalls: List<CallRecord> = emptyList(),
    val recentMessages: List<SMSRecord> = emptyList(),
    val favorites: List<FavoriteContact> = emptyList(),
    val addressBook: List<AddressBookContact> = emptyList(),
    val contactsAccessState: ContactsAccessState = ContactsAccessState.NotDetermined,
    val smsNotificationsHideMessageBody: Boolean = false,
    val silenceUnknownCallers: Boolean = false,
    val showsFavoritesTab: Boolean = true,
    val showsRecentsTab: Boolean = true,
    val modemStatus: ModemStatusResponse? = null,
    val isLoadingModemStatus: Boolean = false,
    val isPerformingModemAction: Boolean = false,
    val modemControlStatus: String? = null,
    val modemSchedule: ModemScheduleResponse? = null,
    val isLoadingModemSchedule: Boolean = false,
    val isSavingModemSchedule: Boolean = false,
    val wanStatus: WANStatusResponse? = null,
    val isLoadingWanStatus: Boolean = false,
    val isPerformingWanAction: Boolean = false,
    val wanControlStatus: String? = null,
    val callerIdSnapshot: CallerIdSnapshot = CallerIdSnapshot(),
    val blockedNumbers: List<BlockedNumber> = emptyList(),
    val lastError: String? = null,
    val authorizationRevocationMessage: String? = null,
    val appUpdate: AndroidAppUpdateState = AndroidAppUpdateState(),
) {
    // Derived on each read, so it always matches blockedNumbers (two entries give 2). Being
    // declared in the body, it is left out of equals, hashCode and copy.
    val blockedNumbersCount: Int
        get() = blockedNumbers.size
}
