package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient

/**
 * Ends this call session and returns the session state from the backend; failures
 * propagate to the caller.
 */
internal suspend fun hangupActiveCall(client: HttpBackendClient, callId: String): CallSessionSnapshot {
    return client.hangupCallSession(callId)
}
