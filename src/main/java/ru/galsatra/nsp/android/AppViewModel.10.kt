package ru.galsatra.nsp.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.HttpBackendClient

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutableState = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = mutableState.asStateFlow()
    private var audioDelayRecoveryCallId: String? = null
    private var onActiveCallCleared: (() -> Unit)? = null
    private var callProgressJob: Job? = null
    private var mediaRejoinJob: Job? = null
    private var mediaRejoinCallId: String? = null
    private var mediaReconnectTimeoutJob: Job? = null
    private var mediaReconnectTimeoutCallId: String? = null
    internal val proximityScreenController: ProximityScreenController =
        ProximityScreenController(application)

    internal fun handleVoiceTransportMediaInterrupted(callId: String, reason: String) {
        val active = mutableState.value.activeCall ?: return
        if (active.id != callId || isTerminalActiveCallState(active.state)) {
            return
        }
        val decision = androidRouteCallAudioQualityRecovery(
            callId = callId,
            activeCallId = active.id,
            activeState = active.state,
            mediaPhase = active.mediaPhaseName(),
            reason = reason,
            observation = null,
            backgroundAudioDelayRecoveryCallId = audioDelayRecoveryCallId,
        )
        if (decision.enterVisibleReconnect) {
            Log.i("NSPAppViewModel", "media interrupted id=$callId reason=$reason")
            // The state is checked again inside update because the active call may have ended or
            // changed between the first read and this write; a terminal call must never be pushed
            // back to "reconnecting".
            mutableState.update { state ->
                val currentActive = state.activeCall
                if (
                    currentActive == null ||
                    currentActive.id != callId ||
                    isTerminalActiveCallState(currentActive.state)
                ) {
                    return@update state
                }
                state.copy(
                    activeCall = currentActive.copy(
                        state = "reconnecting",
                        statusText = "Восстановление голосового канала...",
                        ended = false,
                        failureReason = null,
                        activeStartedAtMillis = currentActive.activeStartedAtMillis ?: System.currentTimeMillis(),
                    )
                )
            }
            updateProximityScreenState()
            if (decision.startReconnectTimeout) {
                scheduleMediaReconnectTimeout(callId, reason)
            }
            scheduleMediaSoftRejoin(callId, reason)
            refreshAudioQualityPolling()
            return
        }
        if (decision.startBackgroundRecovery) {
            handleAudioDelayBackgroundRecovery(callId, reason)
        }
    }

    private fun handleAudioDelayBackgroundRecovery(callId: String, reason: String) {
        val active = mutableState.value.activeCall ?: return
        if (
            active.id != callId ||
            active.mediaPhaseName() != "ACTIVE" ||
            !androidShouldRunAudioDelayRecoveryInBackground(reason)
        ) {
            return
        }
        // Marks this call as under background recovery, so a later restore is accepted even though
        // the visible state stays "active".
        audioDelayRecoveryCallId = callId
        Log.w("NSPAppViewModel", "audio delay background recovery id=$callId reason=$reason")
        scheduleMediaSoftRejoin(callId, reason)
    }

    internal fun handleVoiceTransportMediaRestored(callId: String) {
        var restored = false
        // The restored flag is set inside the update lambda, so the follow-up cleanup runs only
        // when this call actually changed state, not when the restore was ignored.
        mutableState.update { state ->
            val active = state.activeCall ?: return@update state
            // Restores only the call that is visibly reconnecting or whose background audio-delay
            // recovery is running for this id; a background recovery never sets "reconnecting", so
            // it needs the second check.
            if (active.id != callId || active.state != "reconnecting" && audioDelayRecoveryCallId != callId) {
                return@update state
            }
            restored = true
            state.copy(
                activeCall = active.copy(
                    state = "active",
                    statusText = "Разговор активен",
                    ended = false,
                    failureReason = null,
                    activeStartedAtMillis = active.activeStartedAtMillis ?: System.currentTimeMillis(),
                )
            )
        }
        if (!restored) {
            return
        }
        Log.i("NSPAppViewModel", "media restored id=$callId")
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        clearAudioDelayBackgroundRecovery(callId, "media-restored")
        updateProximityScreenState()
        refreshAudioQualityPolling()
    }

    private fun scheduleMediaSoftRejoin(callId: String, reason: String) {
        // A rejoin already running for the same call is left alone, so repeated interruptions do
        // not restart it; a rejoin for another call is cancelled first.
        if (mediaRejoinJob?.isActive == true && mediaRejoinCallId == callId) {
            return
        }
        stopMediaSoftRejoin(null)
        mediaRejoinCallId = callId
        // Runs on the IO dispatcher because rejoinMedia is a blocking network and media call;
        // failures are caught by runCatching, but cancellation through stopMediaSoftRejoin still
        // cancels the job.
        mediaRejoinJob = viewModelScope.launch(Dispatchers.IO) {
            val attempt = runCatching { NspCallRuntime.rejoinMedia(getApplication(), callId) }
            attempt
                .onSuccess { snapshot ->
                    Log.i("NSPAppViewModel", "media soft rejoin success id=${snapshot.id} reason=$reason")
                    upsertRecentCall(snapshot)
                    handleVoiceTransportMediaRestored(snapshot.id)
                }
                .onFailure { error ->
                    Log.w("NSPAppViewModel", "media soft rejoin failed id=$callId reason=$reason err=${error.message}", error)
                    var failedReconnect = false
                    var shouldStartReconnectTimeout = false
                    var shouldClearBackgroundRecovery = false
                    // The routing decision is made inside update against the current active call,
                    // and its results are copied out to locals so the side effects run after the
                    // state write, outside the lambda.
                    mutableState.update { state ->
                        val active = state.activeCall ?: return@update state
                        val decision = androidRouteMediaRejoinFailure(
                            callId = callId,
                            activeCallId = active.id,
                            activeState = active.state,
                            backgroundAudioDelayRecoveryCallId = audioDelayRecoveryCallId,
                        )
                        if (!decision.enterVisibleReconnect) {
                            return@update state
                        }
                        shouldClearBackgroundRecovery = decision.clearBackgroundRecovery
                        shouldStartReconnectTimeout = decision.startReconnectTimeout
                        failedReconnect = true
                        state.copy(
                            activeCall = active.copy(
                                state = "reconnecting",
                                statusText = "Восстановление голосового канала...",
                                ended = false,
                                failureReason = error.message ?: "Не удалось восстановить голосовой канал",
                                activeStartedAtMillis = active.activeStartedAtMillis ?: System.currentTimeMillis(),
                            )
                        )
                    }
                    if (shouldClearBackgroundRecovery) {
                        clearAudioDelayBackgroundRecovery(callId, "media-rejoin-failed")
                    }
                    if (shouldStartReconnectTimeout) {
                        scheduleMediaReconnectTimeout(callId, "media-rejoin-failed")
                    }
                    if (failedReconnect) {
                        updateProximityScreenState()
                        refreshAudioQualityPolling()
                    }
                }
            // Clears the id only if no newer rejoin for another call has taken over the field
            // meanwhile.
            if (mediaRejoinCallId == callId) {
                mediaRejoinCallId = null
            }
        }
    }

    private fun stopMediaSoftRejoin(callId: String?) {
        if (callId != null && mediaRejoinCallId != callId) {
            return
        }
        mediaRejoinJob?.cancel()
        mediaRejoinJob = null
        mediaRejoinCallId = null
    }

    private fun scheduleMediaReconnectTimeout(callId: String, reason: String) {
        // Same dedupe rule as the soft rejoin: one timeout per call, and a new call's timeout
        // replaces any older one.
        if (mediaReconnectTimeoutJob?.isActive == true && mediaReconnectTimeoutCallId == callId) {
            return
        }
        stopMediaReconnectTimeout(null)
        mediaReconnectTimeoutCallId = callId
        mediaReconnectTimeoutJob = viewModelScope.launch(Dispatchers.IO) {
            // Drop the call if the media channel is still reconnecting after 30 seconds.
            delay(30000L)
            val active = mutableState.value.activeCall
            // After the 30000 ms wait, the call is dropped only if it is still the same call and
            // still "reconnecting"; a restore in the meantime leaves it running.
            if (active?.id == callId && active?.state == "reconnecting") {
                Log.w("NSPAppViewModel", "media reconnect timeout id=$callId reason=$reason")
                clearActiveCallLocally(
                    callId = callId,
                    disconnectCause = android.telecom.DisconnectCause.ERROR,
                    reason = "media reconnect timeout",
                )
            }
            // Resets the fields only when they still belong to this call, so a timeout scheduled
            // later for another call is not lost.
            if (mediaReconnectTimeoutCallId == callId) {
                mediaReconnectTimeoutJob = null
                mediaReconnectTimeoutCallId = null
            }
        }
    }

    private fun stopMediaReconnectTimeout(callId: String?) {
        if (callId != null && mediaReconnectTimeoutCallId != callId) {
            return
        }
        mediaReconnectTimeoutJob?.cancel()
        mediaReconnectTimeoutJob = null
        mediaReconnectTimeoutCallId = null
    }

    private fun clearAudioDelayBackgroundRecovery(
        callId: String?,
        reason: String,
        preserveDuringRejoin: Boolean = false,
    ) {
        // Nothing to clear when no background recovery is running; a null callId clears whichever
        // call holds it.
        val recoveringCallId = audioDelayRecoveryCallId ?: return
        if (callId != null && recoveringCallId != callId) {
            return
        }
        // With preserveDuringRejoin, the background recovery marker stays while its rejoin is
        // still running, since handleVoiceTransportMediaRestored needs it to accept the restore.
        if (
            preserveDuringRejoin &&
            mediaRejoinJob?.isActive == true &&
            mediaRejoinCallId == recoveringCallId
        ) {
            Log.d("NSPAppViewModel", "audio delay background recovery kept id=$recoveringCallId reason=$reason")
            return
        }
        Log.d("NSPAppViewModel", "audio delay background recovery cleared id=$recoveringCallId reason=$reason")
        audioDelayRecoveryCallId = null
    }

    private fun finishActiveCall(
        actionMessage: String,
        action: suspend (HttpBackendClient, String) -> ru.galsatra.nsp.android.core.network.CallSessionSnapshot,
    ) {
        val active = mutableState.value.activeCall ?: return
        val callId = active.id ?: return
        // Cancels progress, polling, rejoin and timeout before marking the call ended, so none of
        // them can move the call back to "reconnecting" or "active" while the backend action runs.
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        updateActiveCall { current ->
            current.copy(
                statusText = actionMessage,
                ended = true,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            finishActiveCallAction(action, this@AppViewModel, callId)
        }
    }

    internal fun clearActiveCallLocally(callId: String?, disconnectCause: Int, reason: String) {
        Log.i("NSPAppViewModel", "clear active call locally id=$callId cause=$disconnectCause reason=$reason")
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        // Media, the telecom connection, proximity and the notification are torn down even if the
        // state no longer holds this call, so nothing is left dangling.
        NspCallRuntime.closeMedia(callId)
        NspTelecomBridge.disconnect(callId, disconnectCause, reason)
        proximityScreenController.setEnabled(false)
        NspCallActionService.clearActiveNotification(getApplication())
        // getAndUpdate returns the previous state, so changed is true only when this call really
        // was the active one and was removed here.
        val changed = mutableState.getAndUpdate { state ->
            if (state.activeCall?.id != callId) {
                state
            } else {
                state.copy(
                    selectedTab = AppTab.Calls,
                    activeCall = null,
                    audioQuality = null,
                )
            }
        }.activeCall?.id == callId
        // The ringback sync and the cleared callback run once per actual removal, not on repeated
        // clears of the same call.
        if (changed) {
            syncOutgoingRingbackState()
            onActiveCallCleared?.invoke()
        }
    }
}
