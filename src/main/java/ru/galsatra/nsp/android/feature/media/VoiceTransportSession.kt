/*
 * Result of a join, holding the call id and the codec in use.
 */
package ru.galsatra.nsp.android.feature.media

data class VoiceTransportSession(
    val callId: String,
    val codec: VoiceCodec,
)
