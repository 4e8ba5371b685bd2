/*
 * Polls the backend once a second for one outgoing call's session and mirrors it into the view
 * model's active call. Polling ends when the session reports a terminal state, when the session is
 * missing, or when another call has become active. Each successful snapshot is first stored in
 * recent calls. It then either clears the call or rebuilds the active call state, keeping settings
 * the user chose locally.
 */
package ru.galsatra.nsp.android

import android.telecom.DisconnectCause
import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class AppViewModelCallProgressPolling(
    private val callId: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        while (true) {
            // The delay comes before the request, so the first poll happens one second after
            // polling starts.
            delay(1_000L)
            val result = runCatching {
                model.backendClient().getCallSession(callId)
            }
            result.onFailure { error ->
                Log.w("NSPAppViewModel", "outgoing progress poll failed id=$callId err=${error.message}")
                // A missing session is handled as a remote hang-up, while any other failure is
                // only logged and retried on the next tick.
                if (error.isMissingCallSession()) {
                    model.clearActiveCallLocally(
                        callId,
                        DisconnectCause.REMOTE,
                        "remote ended",
                    )
                    return
                }
            }
            result.onSuccess { snapshot ->
                model.upsertRecentCall(snapshot)
                Log.i(
                    "NSPAppViewModel",
                    "outgoing progress id=$callId state=${snapshot.state}",
                )
                if (snapshot.isTerminalCallState()) {
                    model.clearActiveCallLocally(
                        callId,
                        DisconnectCause.REMOTE,
                        snapshot.endReason,
                    )
                    return
                }
                model.mutableState.update { state ->
                    val current = state.activeCall
                    // The polled call is no longer the active one: stop polling.
                    if (current?.id != callId) {
                        // This return leaves invoke itself, not just the lambda, so polling ends
                        // and the state is left unchanged.
                        return
                    }

                    // Server fields come from the snapshot, while route, mute and last DTMF digit
                    // are kept from the current call; the start time falls back to the snapshot
                    // only while it is still unset.
                    state.copy(
                        activeCall = snapshot.toActiveCallState(
                            snapshot.statusText(),
                        ).preservingMediaReconnect(current).copy(
                            selectedAudioRoute = current.selectedAudioRoute,
                            availableAudioRoutes = model.audioRouteController.availableRoutes(),
                            lastDtmfDigit = current.lastDtmfDigit,
                            isMicrophoneMuted = current.isMicrophoneMuted,
                            activeStartedAtMillis = current.activeStartedAtMillis
                                ?: snapshot.activeStartedAtMillis(),
                        ),
                    )
                }
                model.updateProximityScreenState()
                model.refreshAudioQualityPolling()
            }
        }
    }
}
