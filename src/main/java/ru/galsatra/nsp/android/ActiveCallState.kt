/*
 * Holds an immutable snapshot of one call's identity, status text, audio routing, mute flag and
 * timing; being a data class, it can be updated through copy().
 */
package ru.galsatra.nsp.android

/**
 * Defaults start with the earpiece selected, earpiece and speaker offered, microphone unmuted, and
 * no error, DTMF digit or start time.
 */
data class ActiveCallState(
    val id: String,
    val direction: String,
    val remoteNumber: String,
    val remoteDisplayName: String = "",
    val state: String,
    val statusMessage: String,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val selectedAudioRoute: AndroidAudioRoute = AndroidAudioRoute.Earpiece,
    val availableAudioRoutes: Set<AndroidAudioRoute> = setOf(
        AndroidAudioRoute.Earpiece,
        AndroidAudioRoute.Speaker,
    ),
    val lastDtmfDigit: String? = null,
    val isMicrophoneMuted: Boolean = false,
    val activeStartedAtMillis: Long? = null,
)
