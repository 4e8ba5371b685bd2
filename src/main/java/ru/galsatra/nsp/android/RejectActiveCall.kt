package ru.galsatra.nsp.android

import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient

/**
 * Declines the call for this device session and returns the resulting snapshot; exceptions are not
 * caught here.
 */
internal suspend fun rejectActiveCall(client: HttpBackendClient, deviceSessionId: String): CallSessionSnapshot {
    return client.rejectCallSession(deviceSessionId)
}
