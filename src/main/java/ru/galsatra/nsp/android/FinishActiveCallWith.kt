/*
 * Runs a caller-supplied backend action that ends a call, then tears down local call state. On
 * success it stores the returned snapshot as a recent call, releases media, telecom, proximity and
 * the notification, and switches to Calls with no active call. On failure, a missing session is
 * cleared as a remote hangup. Any other error leaves the call up, showing the message.
 */
package ru.galsatra.nsp.android

import android.telecom.DisconnectCause
import android.util.Log
import kotlinx.coroutines.flow.update
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient

internal suspend fun AppViewModel.finishActiveCallWith(
    callId: String,
    action: suspend (HttpBackendClient, String) -> CallSessionSnapshot,
) {
    val result = runCatching {
        action(backendClient(), callId)
    }
    result.onSuccess {
        Log.i("NSPAppViewModel", "finish call action success id=$callId")
        upsertRecentCall(it)
        NspCallRuntime.closeMedia(callId)
        NspTelecomBridge.disconnect(callId, DisconnectCause.LOCAL, "")
        proximityScreenController.setEnabled(false)
        NspCallActionService.clearActiveNotification(getApplication())
        mutableState.update {
            it.copy(
                selectedTab = AppTab.Calls,
                activeCall = null,
            )
        }
        // This runs after the state update, so the active call is already null here.
        syncOutgoingRingbackState()
        onActiveCallCleared?.invoke()
    }.onFailure { error ->
        Log.e("NSPAppViewModel", "finish call action failed id=$callId err=${error.message}", error)
        if (error.isMissingCallSession()) {
            clearActiveCallLocally(callId, DisconnectCause.REMOTE, "remote ended")
        } else {
            updateActiveCall {
                it.copy(
                    isBusy = false,
                    errorMessage = error.message ?: "Не удалось завершить действие",
                )
            }
        }
    }
}
