/*
 * Holds three flags, all false by default, for handling a failed media rejoin.
 */
package ru.galsatra.nsp.android

data class AndroidMediaRejoinFailureRoute(
    val enterVisibleReconnect: Boolean = false,
    val clearBackgroundRecovery: Boolean = false,
    val startReconnectTimeout: Boolean = false
)
