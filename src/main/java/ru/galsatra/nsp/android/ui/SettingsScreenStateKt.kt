@file:JvmName("SettingsScreenStateKt")

package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppShellState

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
