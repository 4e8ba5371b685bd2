/*
 * Asks the backend to hang up the call session, discarding any failure.
 */
package ru.galsatra.nsp.android

internal suspend fun AppViewModel.acceptActiveCallHangup(callId: String) {
    runCatching {
        backendClient().hangupCallSession(callId)
    }
}
