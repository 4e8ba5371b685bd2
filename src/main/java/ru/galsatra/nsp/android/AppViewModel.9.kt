package ru.galsatra.nsp.android

import android.app.Application
import android.telecom.DisconnectCause
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = mutableState.asStateFlow()
    private val audioRouteController = AndroidAudioRouteController()
    private val audioDelayGuardrail = AndroidCallAudioDelayGuardrail()
    private var callProgressJob: Job? = null
    private var audioQualityPollingJob: Job? = null
    private var audioQualityPollingCallId: String? = null
    private var audioDelayRecoveryCallId: String? = null

    private fun refreshCallSession(callId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().getCallSession(callId) }
                .onSuccess { snapshot ->
                    Log.i("NSPAppViewModel", "refresh call session success id=${snapshot.id} state=${snapshot.state}")
                    upsertRecentCall(snapshot)
                    // A terminal snapshot ends the call locally and skips the merge, so an ended
                    // call is never written back as active.
                    if (snapshot.isTerminalCallState()) {
                        clearActiveCallLocally(callId, DisconnectCause.REMOTE, snapshot.endReason)
                        return@onSuccess
                    }
                    mutableState.update { state ->
                        val existing = state.activeCall
                        // A refresh that finishes after the user switched calls leaves the newer
                        // active call untouched.
                        if (existing?.id != snapshot.id) {
                            state
                        } else {
                            // Fields kept locally (route, last DTMF digit, mute, start time) are
                            // copied from the current call because the server snapshot does not
                            // supply them.
                            val mapped = preservingMediaReconnect(
                                snapshot.toActiveCallState(statusText = snapshot.statusText()),
                                existing,
                            )
                            state.copy(
                                activeCall = mapped.copy(
                                    selectedAudioRoute = existing.selectedAudioRoute,
                                    availableAudioRoutes = audioRouteController.availableRoutes(),
                                    lastDtmfDigit = existing.lastDtmfDigit,
                                    isMicrophoneMuted = existing.isMicrophoneMuted,
                                    activeStartedAtMillis = existing.activeStartedAtMillis ?: snapshot.activeStartedAtMillis(),
                                ),
                            )
                        }
                    }
                    updateProximityScreenState()
                    refreshAudioQualityPolling()
                }
                .onFailure { error ->
                    Log.e("NSPAppViewModel", "refresh call session failed id=$callId err=${error.message}", error)
                    // A missing session is treated as a remote hang-up; other errors only show a
                    // status text and keep the call.
                    if (error.isMissingCallSession()) {
                        clearActiveCallLocally(callId, DisconnectCause.REMOTE, "remote ended")
                    } else {
                        updateActiveCall {
                            it.copy(statusText = error.message ?: "Не удалось обновить состояние вызова")
                        }
                    }
                }
        }
    }

    internal fun startCallProgressPolling(callId: String) {
        // Only one progress poller runs; starting for any call cancels the previous one.
        callProgressJob?.cancel()
        callProgressJob = viewModelScope.launch(Dispatchers.IO) {
            callProgressPolling(callId)
        }
    }

    internal fun refreshAudioQualityPolling() {
        val activeCall = mutableState.value.activeCall
        if (activeCall == null ||
            !shouldSampleAndroidCallAudioQuality(
                callId = activeCall.id,
                activeCallId = activeCall.id,
                activeCallState = activeCall.state,
                mediaPhase = activeCall.mediaPhaseName(),
            )
        ) {
            // The polling call id, guardrail and background recovery are kept only when the same
            // call is still present but not sampleable for another reason; a missing call, a
            // different call, or a held or waiting call discards them.
            stopAudioQualityPolling(resetState = activeCall == null || audioQualityPollingCallId != activeCall.id || activeCall.state in setOf("held", "waiting"))
            return
        }
        // A poller already running for this call is reused, so repeated refreshes never start a
        // second loop.
        if (audioQualityPollingJob?.isActive == true && audioQualityPollingCallId == activeCall.id) {
            return
        }
        // Switching to a different call resets the guardrail and background recovery of the
        // previous one; restarting for the same call keeps them.
        stopAudioQualityPolling(resetState = audioQualityPollingCallId != null && audioQualityPollingCallId != activeCall.id)
        audioQualityPollingCallId = activeCall.id
        audioQualityPollingJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                pollAndroidCallAudioQuality(activeCall.id)
            } finally {
                // A newer poller for another call may already have replaced this job, so the field
                // is cleared only while it still belongs to this call.
                if (audioQualityPollingCallId == activeCall.id) {
                    audioQualityPollingJob = null
                }
            }
        }
    }

    private suspend fun pollAndroidCallAudioQuality(callId: String) {
        // Loop ends only when the call is no longer sampleable or the job is cancelled; each pass
        // waits one second.
        while (true) {
            val activeCall = mutableState.value.activeCall
            if (activeCall == null ||
                !shouldSampleAndroidCallAudioQuality(
                    callId = callId,
                    activeCallId = activeCall.id,
                    activeCallState = activeCall.state,
                    mediaPhase = activeCall.mediaPhaseName(),
                )
            ) {
                return
            }
            // A failed sample becomes null and the loop keeps going; the decision helpers receive
            // the null snapshot.
            val snapshot = runCatching {
                NspCallRuntime.audioQualitySnapshot(callId)
            }.onFailure { throwable ->
                Log.d("NSPAppViewModel", "audio quality sample failed id=$callId err=${throwable.message}", throwable)
            }.getOrNull()
            // State is read again after sampling because the active call can change while the
            // snapshot is taken.
            val currentCall = mutableState.value.activeCall
            // A restored-media result takes priority: it is handled before any delay check, so one
            // sample never triggers both restore and recovery.
            if (androidShouldRestoreCallFromAudioQuality(
                    callId = callId,
                    activeCallId = currentCall?.id,
                    activeCallState = currentCall?.state,
                    mediaPhase = currentCall?.mediaPhaseName().orEmpty(),
                    qualitySnapshot = snapshot,
                )
            ) {
                Log.i("NSPAppViewModel", "audio quality restored media id=$callId ${snapshot?.redactedLogFields().orEmpty()}")
                handleVoiceTransportMediaRestored(callId)
                delay(1000L)
                continue
            }
            val delayReason = androidAudioDelayGuardrailRecoveryReason(
                callId = callId,
                activeCallId = currentCall?.id,
                activeCallState = currentCall?.state,
                mediaPhase = currentCall?.mediaPhaseName().orEmpty(),
                qualitySnapshot = snapshot,
                guardrail = audioDelayGuardrail,
            )
            val route = androidRouteCallAudioQualityRecovery(
                callId = callId,
                activeCallId = currentCall?.id,
                activeCallState = currentCall?.state,
                mediaPhase = currentCall?.mediaPhaseName().orEmpty(),
                delayReason = delayReason,
                qualitySnapshot = snapshot,
                recoveryCallId = audioDelayRecoveryCallId,
            )
            // Clearing happens before the branch below, so a new recovery can start in the same
            // iteration after the old one is cleared.
            if (route.clearBackgroundRecovery) {
                clearAudioDelayBackgroundRecovery(callId, "audio-flow-progress", preserveDuringRejoin = true)
            }
            // Visible reconnect and background recovery both need a delay reason; without one the
            // loop only waits.
            if (route.enterVisibleReconnect && delayReason != null) {
                handleVoiceTransportMediaInterrupted(callId, delayReason)
                delay(1000L)
            } else if (route.startBackgroundRecovery && delayReason != null) {
                handleAudioDelayBackgroundRecovery(callId, delayReason)
                delay(1000L)
            } else {
                delay(1000L)
            }
        }
    }

    private fun stopAudioQualityPolling(resetState: Boolean) {
        audioQualityPollingJob?.cancel()
        audioQualityPollingJob = null
        if (resetState) {
            val callId = audioQualityPollingCallId
            audioQualityPollingCallId = null
            audioDelayGuardrail.reset()
            clearAudioDelayBackgroundRecovery(callId, "audio-quality-polling-reset")
        }
    }
}
