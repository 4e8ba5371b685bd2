package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient

/**
 * Declines this call session and returns the resulting snapshot; exceptions are not
 * caught here.
 */
internal suspend fun rejectActiveCall(client: HttpBackendClient, callId: String): CallSessionSnapshot {
    return client.rejectCallSession(callId)
}
