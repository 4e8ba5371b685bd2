/*
 * Handles a newly created outgoing call session by recording it in recent calls and switching to
 * the Keypad tab with that call active. It also clears the last error, then starts ringback sync
 * and progress polling.
 */
package ru.galsatra.nsp.android

import android.util.Log

import kotlinx.coroutines.flow.update

import ru.galsatra.nsp.android.core.network.CallSessionSnapshot

internal class AppViewModelOutgoingCallSession(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(snapshot: CallSessionSnapshot) {
        Log.i("NSPAppViewModel", "outgoing call session created id=${snapshot.id} state=${snapshot.state}")
        model.upsertRecentCall(snapshot)
        model.mutableState.update { state ->
            state.copy(
                selectedTab = AppTab.Keypad,
                activeCall = snapshot.toActiveCallState(snapshot.statusText()).copy(
                    selectedAudioRoute = state.activeCall?.selectedAudioRoute ?: AndroidAudioRoute.Earpiece,
                    availableAudioRoutes = model.audioRouteController.availableRoutes(),
                    isMicrophoneMuted = state.activeCall?.isMicrophoneMuted ?: false,
                ),
                lastError = null,
            )
        }
        model.syncOutgoingRingbackState()
        // The poller stops at its first tick unless the active call's id matches, so the state
        // update above must come first.
        model.startCallProgressPolling(snapshot.id)
    }
}
