/*
 * Holds route flags for audio quality recovery, where the reconnecting tone and reconnect timeout
 * always follow enterVisibleReconnect.
 */
package ru.galsatra.nsp.android

data class AndroidCallAudioQualityRecoveryRoute(
    val enterVisibleReconnect: Boolean = false,
    val startBackgroundRecovery: Boolean = false,
    val clearBackgroundRecovery: Boolean = false,
) {
    val startReconnectingTone: Boolean
        get() = enterVisibleReconnect

    val startReconnectTimeout: Boolean
        get() = enterVisibleReconnect
}
