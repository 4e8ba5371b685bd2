package ru.galsatra.nsp.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

public class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val proximityScreenController: ProximityScreenController = ProximityScreenController(application)

    private val audioRouteController: AndroidAudioRouteController = AndroidAudioRouteController(application)

    private val appUpdater: AndroidAppUpdater = AndroidAppUpdater(application)

    private val mutableState = MutableStateFlow(AppShellState())

    private val state: StateFlow<AppShellState> = mutableState.asStateFlow()

    fun installAndroidAppUpdate() {
        // Reads a snapshot. When no update is visible, the call does nothing and leaves the
        // install state untouched.
        val update = mutableState.value.appUpdate.visibleUpdate ?: return
        mutableState.update {
            // Marks installing and clears any old error before the call, so a retry does not keep
            // showing the previous failure.
            it.copy(appUpdate = it.appUpdate.copy(isInstalling = true, installError = null))
        }
        runCatching {
            // Runs on the caller's thread. Any exception becomes the generic install error below
            // instead of propagating.
            appUpdater.install(update.apkFile)
        }.onSuccess { result ->
            mutableState.update {
                when (result) {
                    AndroidAppUpdateInstallResult.Started -> {
                        it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, installError = null, pendingInstallIntent = null))
                    }
                    is AndroidAppUpdateInstallResult.PermissionRequired -> {
                        // The intent is kept so the UI can open the permission screen. It stays
                        // until the permission is granted (see
                        // refreshAndroidAppUpdateInstallPermission) or the update is dismissed.
                        it.copy(
                            appUpdate = it.appUpdate.copy(
                                isInstalling = false,
                                installError = "Разрешите NSP устанавливать обновления из этого источника",
                                pendingInstallIntent = result.intent,
                            ),
                        )
                    }
                }
            }
        }.onFailure { error ->
            Log.e("NSPAppViewModel", "android app update install failed: ${error.message}", error)
            mutableState.update {
                it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, installError = "Не удалось открыть установку обновления"))
            }
        }
    }

    fun dismissAndroidAppUpdate() {
        // Takes the version from update, not visibleUpdate. If there is no update, null is stored
        // and any earlier dismissal is cleared.
        val versionCode = mutableState.value.appUpdate.update?.versionCode
        mutableState.update {
            it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, installError = null, pendingInstallIntent = null, dismissedVersionCode = versionCode))
        }
    }

    fun refreshAndroidAppUpdateInstallPermission() {
        // The error and pending intent are cleared only once the permission is granted. Otherwise
        // they stay so the prompt remains.
        if (appUpdater.canRequestPackageInstalls()) {
            mutableState.update {
                it.copy(appUpdate = it.appUpdate.copy(installError = null, pendingInstallIntent = null))
            }
        }
    }

    fun selectTab(tab: AppTab) {
        // A tab that is not currently visible is not selected. Its refresh below still runs.
        mutableState.update { state ->
            if (state.visibleTabs().contains(tab)) state.copy(selectedTab = tab) else state
        }
        when (tab) {
            AppTab.Calls -> refreshRecentCalls()
            AppTab.Messages -> refreshMessages()
            AppTab.Favorites,
            AppTab.Contacts -> refreshContactsAccess()
            AppTab.Keypad -> {
                refreshModemStatus()
                refreshWanStatus()
            }
            else -> Unit
        }
    }

    fun openIncomingCallFromNotification(callId: String?, remoteNumber: String?) {
        val normalizedCallId = callId?.trim().orEmpty()
        // Without a call id there is no session to poll, so the app falls back to the Calls tab
        // with an error.
        if (normalizedCallId.isBlank()) {
            mutableState.update { it.copy(selectedTab = AppTab.Calls, dialError = "В уведомлении нет call session id") }
            return
        }
        // Shows a local ringing placeholder straight away. The refresh and polling below replace
        // it with the server session.
        mutableState.update { state ->
            state.copy(
                selectedTab = AppTab.Keypad,
                activeCall = ActiveCallState(
                    id = normalizedCallId,
                    direction = "incoming",
                    remoteNumber = remoteNumber?.trim().orEmpty(),
                    state = "ringing",
                    statusText = "Входящий вызов",
                ),
            )
        }
        Log.i("NSPAppViewModel", "open incoming call from notification id=$normalizedCallId remote=${remoteNumber ?: ""}")
        refreshCallSession(normalizedCallId)
        startCallProgressPolling(normalizedCallId)
    }

    fun acceptActiveCall() {
        val call = mutableState.value.activeCall ?: return
        val callId = call.id ?: return
        // Shows busy at once, before the background work starts.
        updateActiveCall { it.copy(isBusy = true, statusText = "Ответ на вызов...") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Uses activeCall?.copy, so a call cleared in the meantime stays null and is not
                // recreated.
                mutableState.update { state ->
                    state.copy(
                        activeCall = state.activeCall?.copy(
                            isBusy = true,
                            statusText = "Подключение голосового канала...",
                        ),
                    )
                }
                NspCallRuntime.acceptIncomingCall(getApplication(), callId)
            }
                .onSuccess { session ->
                    Log.i("NSPAppViewModel", "accept call session success id=${session.id} state=${session.state}")
                    upsertRecentCall(session)
                    // The server session does not carry local UI choices. Route, mute, last DTMF
                    // digit and an already known start time are carried over so the call timer
                    // does not reset.
                    mutableState.update { state ->
                        state.copy(
                            selectedTab = AppTab.Keypad,
                            activeCall = session.toActiveCallState(session.statusText()).copy(
                                selectedAudioRoute = state.activeCall?.selectedAudioRoute ?: AndroidAudioRoute.Earpiece,
                                availableAudioRoutes = audioRouteController.availableRoutes(),
                                lastDtmfDigit = state.activeCall?.lastDtmfDigit,
                                isMicrophoneMuted = state.activeCall?.isMicrophoneMuted == true,
                                activeStartedAtMillis = state.activeCall?.activeStartedAtMillis
                                    ?: session.activeStartedAtMillis()
                            ),
                        )
                    }
                    updateProximityScreenState()
                    startCallProgressPolling(session.id)
                    refreshAudioQualityPolling()
                }
                .onFailure { error ->
                    Log.e("NSPAppViewModel", "accept call session failed id=$callId err=${error.message}", error)
                    // On failure the local media and proximity screen are released first. The
                    // server-side cancel runs separately and its errors are ignored, so the error
                    // state below is always shown.
                    NspCallRuntime.closeMedia(callId)
                    proximityScreenController.setEnabled(false)
                    viewModelScope.launch(Dispatchers.IO) {
                        runCatching {
                            createHttpBackendClient(getApplication()).cancelCall(callId)
                        }
                    }
                    updateActiveCall {
                        it.copy(
                            isBusy = false,
                            statusText = "Ошибка ответа",
                            errorMessage = error.message ?: "Не удалось ответить на вызов",
                        )
                    }
                }
        }
    }

    fun rejectActiveCall() {
        // Reject and hangup share the same finishing flow and differ only in the backend call and
        // the status text.
        finishActiveCall(
            actionMessage = "Отклонение вызова...",
            action = HttpBackendClient::rejectIncomingCall,
        )
    }

    fun hangupActiveCall() {
        finishActiveCall(
            actionMessage = "Завершение вызова...",
            action = HttpBackendClient::hangup,
        )
    }

}
