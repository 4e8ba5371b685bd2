package ru.galsatra.nsp.android

import android.app.Application
import android.app.role.RoleManager
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.ModemControlAction
import ru.galsatra.nsp.android.core.network.WanControlAction
import ru.galsatra.nsp.android.core.storage.SettingsPreferenceKey

// Retries until the enrollment change is applied atomically to the shell state.
private fun updateEnrollment(state: MutableStateFlow<AppShellState>, block: (EnrollmentState) -> EnrollmentState) {
    // compareAndSet compares the whole state, so a concurrent write to any field forces a retry.
    // block may run more than once and must have no side effects.
    while (true) {
        val current = state.value
        if (state.compareAndSet(current, current.copy(enrollment = block(current.enrollment)))) {
            return
        }
    }
}

private fun AppViewModel.readCallerIdSnapshot(): CallerIdSnapshot = CallerIdSnapshot(
        roleHeld = isCallScreeningRoleHeld(),
        checkedAtMillis = System.currentTimeMillis(),
    )

private fun AppViewModel.isCallScreeningRoleHeld(): Boolean {
    // The role API exists only from Android Q, so older devices report the role as not held.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val roleManager = getApplication<Application>().getSystemService(RoleManager::class.java) ?: return false
    return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
}

fun AppShellState.visibleTabs(): List<AppTab> =
    buildList {
        // The tab order here is the order shown. Only Favorites and Calls are optional; Contacts,
        // Keypad and Messages are always present.
        if (showsFavoritesTab) add(AppTab.Favorites)
        if (showsRecentsTab) add(AppTab.Calls)
        add(AppTab.Contacts)
        add(AppTab.Keypad)
        add(AppTab.Messages)
    }

private fun AppShellState.withVisibleSelectedTab(): AppShellState {
    val tabs = visibleTabs()
    // The selected tab may have been hidden by a settings change. In that case the first visible
    // tab is chosen, which is Favorites when shown and otherwise the next enabled one. Keypad is
    // the fallback only if the list were empty.
    return if (selectedTab in tabs) this else copy(selectedTab = tabs.firstOrNull() ?: AppTab.Keypad)
}

private fun modemActionProgress(action: ModemControlAction) = when (action) {
    ModemControlAction.Restart -> "Перезапускаю модем..."
    ModemControlAction.Disable -> "Выключаю модем..."
    ModemControlAction.Enable -> "Включаю модем..."
}

private fun modemActionSuccess(action: ModemControlAction) = when (action) {
    ModemControlAction.Restart -> "Команда на перезапуск отправлена"
    ModemControlAction.Disable -> "Команда на выключение отправлена"
    ModemControlAction.Enable -> "Команда на включение отправлена"
}

private fun wanActionProgress(action: WanControlAction) = when (action) {
    WanControlAction.Restart -> "Перезапускаю cellular uplink..."
    WanControlAction.Disable -> "Выключаю cellular uplink..."
    WanControlAction.Enable -> "Включаю cellular uplink..."
}

private fun wanActionSuccess(action: WanControlAction) = when (action) {
    WanControlAction.Restart -> "Команда на перезапуск WAN отправлена"
    WanControlAction.Disable -> "Команда на выключение WAN отправлена"
    WanControlAction.Enable -> "Команда на включение WAN отправлена"
}

// Lookup keys of saved contacts; only needed while unknown callers are silenced.
private fun AppShellState.knownLookupKeys(): List<String> {
    // Without contacts access or silencing, an empty list is returned so that no numbers are
    // exposed.
    if (!silenceUnknownCallers || contactsAccessState != ContactsAccessState.Authorized) return emptyList()
    return addressBook
        .flatMap { it.phoneNumbers }
        .mapNotNull { phone ->
            val normalized = phone.normalizedNumber.phoneLookupKey().ifBlank { phone.phoneNumber.phoneLookupKey() }
            normalized.takeIf { it.isNotBlank() }
        }
        .distinct()
}

private val ContactsAccessState.wireValue: String
    get() = when (this) {
        ContactsAccessState.NotDetermined -> "not_determined"
        ContactsAccessState.Authorized -> "authorized"
        ContactsAccessState.Denied -> "denied"
    }

fun notificationTargetTab(target: String?): AppTab? = when (target) {
    NotificationTarget.Messages.wireValue -> AppTab.Messages
    NotificationTarget.Recents.wireValue -> AppTab.Calls
    else -> null
}

private fun CallSessionSnapshot.toActiveCallState(statusMessage: String): ActiveCallState =
    ActiveCallState(
        id = id,
        direction = direction,
        remoteNumber = remoteNumber,
        displayName = remoteDisplayName?.takeIf { it.isNotBlank() } ?: callerDisplayName,
        state = state,
        statusMessage = statusMessage,
        isConnecting = statusMessage.contains("Подключение") || statusMessage.contains("Ответ"),
        activeStartedAtMillis = activeStartedAtMillis(),
    )

/**
 * Each call stamps the current time, so the start moment is taken when the snapshot is mapped, not
 * when the call began.
 */
private fun CallSessionSnapshot.activeStartedAtMillis(): Long? =
    when (state) {
        "active", "held" -> System.currentTimeMillis()
        else -> null
    }
private fun CallSessionSnapshot.statusText(): String =
    when (state) {
        "accepting" -> "Подключение..."
        "media_connecting" -> "Подключение голосового канала..."
        "active" -> "Разговор активен"
        "ringing_remote" -> if (direction == "outgoing") "Ожидание ответа" else "Входящий вызов"
        "dialing_remote" -> "Набор"
        "held" -> "Вызов на удержании"
        "ended" -> "Вызов завершен"
        "ringing" -> if (direction == "outgoing") "Набор" else "Входящий вызов"
        "dialing" -> "Набор"
        "alerting_remote" -> "Ожидание ответа"
        else -> state.ifBlank { "Состояние вызова обновлено" }
    }

private fun CallSessionSnapshot.isTerminalCallState(): Boolean =
    state in setOf("ended", "rejected", "failed", "missed", "busy", "cancelled", "canceled")

private fun ActiveCallState.preservingMediaReconnect(previous: ActiveCallState?): ActiveCallState {
    // Media reconnect is kept until the call leaves "active". A plain "active" snapshot arriving
    // mid-reconnect must not wipe the reconnect status and error text.
    if (previous?.state != MEDIA_RECONNECTING_STATE || state != "active") return this
    return copy(
        state = MEDIA_RECONNECTING_STATE,
        statusMessage = previous.statusMessage,
        isConnecting = false,
        errorMessage = previous.errorMessage,
        activeStartedAtMillis = previous.activeStartedAtMillis ?: activeStartedAtMillis,
    )
}

private fun ActiveCallState.mediaPhaseName(): String = when (state) {
    MEDIA_RECONNECTING_STATE -> "RECONNECTING"
    "accepting", "media_connecting", "waiting_local_join" -> "CONNECTING"
    "active" -> "ACTIVE"
    else -> state.uppercase(Locale.ROOT)
}

private fun String.isTerminalActiveCallState(): Boolean =
    this in setOf("ended", "rejected", "failed", "missed", "busy", "cancelled", "canceled")

private fun ActiveCallState?.shouldPlayOutgoingRingback(): Boolean =
    this?.direction == "outgoing" &&
        state in setOf("dialing", "dialing_remote", "ringing", "accepting", "media_connecting", "waiting_local_join")

// Higher ranks belong to later call phases; unknown states rank lowest.
private fun String.callStateProgressRank(): Int = when (this) {
    "accepting", "media_connecting", "waiting_local_join" -> 30
    "active", "reconnecting", "held" -> 40
    "failed", "missed", "rejected", "canceled", "busy", "ended", "cancelled" -> 50
    "ringing_remote", "alerting_remote" -> 20
    "dialing_remote", "ringing", "dialing" -> 10
    else -> 0
}

private fun Throwable.isMissingCallSession(): Boolean {
    val message = message.orEmpty()
    // Both fragments must be present. Other 404s, or other failures that mention the row text, are
    // not treated as a missing session.
    return "HTTP 404" in message && "no rows in result set" in message
}

private const val MEDIA_RECONNECTING_STATE = "reconnecting"

private const val MEDIA_RECONNECTING_STATUS = "Восстановление голосового канала..."

private const val MEDIA_RECONNECT_TIMEOUT_MS = 30_000L

private const val LOG_TAG = "NSPAppViewModel"

private val AndroidSettingsPreference.settingsKey: SettingsPreferenceKey
    get() = when (this) {
        AndroidSettingsPreference.HideSmsBody -> SettingsPreferenceKey.SmsHideMessageBody
        AndroidSettingsPreference.SilenceUnknownCallers -> SettingsPreferenceKey.SilenceUnknownCallers
        AndroidSettingsPreference.ShowFavoritesTab -> SettingsPreferenceKey.ShowsFavoritesTab
        AndroidSettingsPreference.ShowRecentsTab -> SettingsPreferenceKey.ShowsRecentsTab
    }
