/*
 * Reports the push mode, whether a token is present, and a nullable time of the last received
 * push.
 */
package ru.galsatra.nsp.android.feature.settings

data class PushDiagnostics(
    val mode: PushMode,
    val tokenPresent: Boolean,
    val lastPushReceivedAtMillis: Long?,
)
