/*
 * Fetches modem status, modem schedule and WAN status concurrently in the given scope and merges
 * them into the view model's state in a single update. Each request catches its own failure, so
 * one error doesn't cancel the others; the first error goes to the revocation handler, which can
 * skip the merge.
 */
package ru.galsatra.nsp.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import ru.galsatra.nsp.android.core.network.HttpBackendClient

/**
 * callerIdSnapshot is written unconditionally unless authorization was revoked.
 */
internal suspend fun CoroutineScope.refreshSettingsSnapshot(
    model: AppViewModel,
    client: HttpBackendClient,
    callerIdSnapshot: CallerIdSnapshot
) {
    // All three requests start before any await, so the wait is roughly that of the slowest.
    val modemStatusDeferred = async {
        runCatching { client.getModemStatus() }
    }
    val modemScheduleDeferred = async {
        runCatching { client.getModemSchedule() }
    }
    val wanStatusDeferred = async {
        runCatching { client.getWanStatus() }
    }
    val modemStatusResult = modemStatusDeferred.await()
    val modemScheduleResult = modemScheduleDeferred.await()
    val wanStatusResult = wanStatusDeferred.await()
    // First error among the three requests, if any
    val settingsError = listOfNotNull(
        modemStatusResult.exceptionOrNull(),
        modemScheduleResult.exceptionOrNull(),
        wanStatusResult.exceptionOrNull()
    ).firstOrNull()
    // With no error the safe call yields null and revoked is false; only a true answer from the
    // handler stops the update.
    val revoked = settingsError?.let {
        model.handleDeviceAuthorizationRevoked(it, "settings_snapshot")
    } == true
    if (revoked) return
    // Failed requests keep the previously known values
    model.mutableState.update { state ->
        state.copy(
            modemStatus = modemStatusResult.getOrNull() ?: state.modemStatus,
            modemSchedule = modemScheduleResult.getOrNull() ?: state.modemSchedule,
            wanStatus = wanStatusResult.getOrNull() ?: state.wanStatus,
            callerIdSnapshot = callerIdSnapshot,
            lastError = settingsError?.message
        )
    }
}
