/*
 * Bundles a call's id, remote number, current state and direction as one value.
 */
package ru.galsatra.nsp.android.feature.calls

data class CallSessionSummary(
    val id: String,
    val remoteNumber: String,
    val state: CallSessionState,
    val direction: CallDirection,
)
