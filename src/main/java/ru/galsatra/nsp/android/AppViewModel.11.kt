package ru.galsatra.nsp.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.BackendUnauthorizedException
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore

private const val TAG: String = "NSPAppViewModel"

/**
 * Holds the app shell state in a single StateFlow; every mutation goes through mutableState.update
 * so concurrent coroutine writers never lose each other's changes.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val config = BuildConfig.networkConfig()
    private val configStore = AndroidDeviceConfigStore(application, config)
    private val localTimelineStore = LocalCallTimelineStore(application)
    private val proximityScreenController = ProximityScreenController(application)
    private val outgoingRingbackPlayer = OutgoingRingbackPlayer()
    private val enrollmentRepository = AndroidEnrollmentRepository(
        context = application.applicationContext,
        config = config,
        configStore = configStore,
    )
    private val mutableState = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = mutableState

    private var callProgressJob: Job? = null

    /**
     * Builds a new client on each call from the stored config, so a changed token or pin set
     * applies to the next request; throws when the device is not registered.
     */
    private suspend fun backendClient(): HttpBackendClient {
        val current = configStore.current()
            ?: throw IllegalStateException("Устройство не зарегистрировано")
        return HttpBackendClient(current.backendBaseUrl, current.authToken, current.tlsPins)
    }

    private fun updateActiveCall(transform: (ActiveCallState) -> ActiveCallState) {
        mutableState.update { current ->
            current.activeCall?.let { active ->
                current.copy(activeCall = transform(active))
            } ?: current
        }
        // Every call-state change re-evaluates ringback, so the player follows the new state
        // without separate start and stop calls.
        syncOutgoingRingbackState()
    }

    /**
     * The screen is dimmed by proximity only in "active" or "reconnecting" state with the earpiece
     * route; any other state or route turns it off.
     */
    private fun updateProximityScreenState() {
        val active = mutableState.value.activeCall
        proximityScreenController.setEnabled(
            active != null &&
                active.state in setOf("active", "reconnecting") &&
                active.selectedAudioRoute == AndroidAudioRoute.Earpiece,
        )
        syncOutgoingRingbackState()
    }

    private fun syncOutgoingRingbackState() {
        val active = mutableState.value.activeCall
        if (active.shouldPlayOutgoingRingback()) {
            outgoingRingbackPlayer.start()
        } else {
            outgoingRingbackPlayer.stop()
        }
    }

    private fun startNoGmsListener(reason: String) {
        val context = getApplication<Application>()
        // A failed listener start is logged rather than rethrown, so it never crashes the caller.
        runCatching {
            NoGmsCallListenerService.start(context)
        }.onSuccess {
            Log.i(TAG, "no-GMS listener start requested: $reason")
        }.onFailure { error ->
            Log.e(TAG, "no-GMS listener start failed: $reason err=${error.message}", error)
        }
    }

    private fun loadLocalTimeline() {
        viewModelScope.launch(Dispatchers.IO) {
            val calls = localTimelineStore.loadRecentCalls()
            val messages = localTimelineStore.loadRecentMessages()
            // The state is replaced only when either list changed, so collectors see no new
            // emission for an identical reload.
            mutableState.update { current ->
                if (current.recentCalls == calls && current.recentMessages == messages) current
                else current.copy(recentCalls = calls, recentMessages = messages)
            }
        }
    }

    private fun upsertRecentCall(snapshot: CallSessionSnapshot) {
        val record = CallRecord.fromSession(snapshot)
        // Records with a blank id are not stored, so a session without an id never adds a timeline
        // entry.
        if (record.id.isNotBlank()) {
            val calls = localTimelineStore.upsertCall(record)
            mutableState.update { current -> current.copy(recentCalls = calls) }
        }
    }

    /**
     * Skipped while deviceId is blank, so an unenrolled device makes no policy request.
     */
    private suspend fun syncDevicePolicyInBackground() {
        val enrollment = mutableState.value.enrollment
        if (enrollment.deviceId.isBlank()) {
            return
        }
        runCatching {
            enrollmentRepository.syncPolicy(
                enrollment = enrollment,
                lookupKeys = knownLookupKeys(mutableState.value),
                contactsAccessState = mutableState.value.contactsAccessState.wireValue,
            )
        }.onSuccess {
            updateEnrollment(mutableState) { current ->
                current.copy(
                    status = EnrollmentStatus.Enrolled,
                    message = "Политика устройства синхронизирована",
                )
            }
        }.onFailure { error ->
            Log.w(TAG, "device policy sync failed: ${error.message}", error)
            // When the backend revoked the device, the teardown already set errorMessage, so the
            // generic sync error is not written over it.
            if (!handleDeviceAuthorizationRevoked(error, "sync_device_policy")) {
                mutableState.update { current ->
                    current.copy(
                        errorMessage = error.message ?: "Не удалось синхронизировать политику",
                    )
                }
            }
        }
    }

    // Returns true when the backend rejected this device; the local enrollment is then torn down.
    private fun handleDeviceAuthorizationRevoked(error: Throwable, source: String): Boolean {
        // Only an explicit unauthorized response tears down enrollment; network or other failures
        // return false so callers can show their own error instead.
        if (error !is BackendUnauthorizedException) {
            return false
        }
        Log.w(TAG, "device authorization revoked source=$source: ${error.message}")
        // Cancelled first so a running progress loop cannot write a new activeCall after the state
        // below clears it.
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        val activeCallId = mutableState.value.activeCall?.id
        // Media and the telecom connection are closed only when a call is active; with no active
        // call, only polling, proximity and the notification are reset.
        activeCallId?.let { callId ->
            stopMediaSoftRejoin(callId)
            NspCallRuntime.closeMedia(callId)
            NspTelecomBridge.disconnect(callId, 1, "device authorization revoked")
        }
        proximityScreenController.setEnabled(false)
        NspCallActionService.clearActiveNotification(getApplication())
        // The listener stop and the deauthorized mark run on IO and are not awaited, so the state
        // update below is applied before they finish.
        viewModelScope.launch(Dispatchers.IO) {
            NoGmsCallListenerService.stop(getApplication())
            configStore.markDeauthorized()
        }
        // Clearing deviceId also makes syncDevicePolicyInBackground return early on later calls
        // until the device enrolls again.
        mutableState.update { current ->
            current.copy(
                activeCall = null,
                selectedTab = AppTab.Calls,
                enrollment = current.enrollment.copy(
                    deviceId = "",
                    enrollmentToken = "",
                    status = EnrollmentStatus.Failed,
                    message = "Регистрация клиента прекращена",
                ),
                statusMessage = "Регистрация этого клиента прекращена: доступ был отозван или на комплекте зарегистрировано новое устройство. Для повторного подключения введите kit enrollment token.",
                errorMessage = "Регистрация этого клиента прекращена: доступ был отозван или на комплекте зарегистрировано новое устройство. Для повторного подключения введите kit enrollment token.",
            )
        }
        return true
    }
}
