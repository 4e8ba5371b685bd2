/*
 * Names a relay media endpoint by path, with the codec defaulting to Opus when omitted.
 */
package ru.galsatra.nsp.android.feature.media

data class RelayMediaDescriptor(
    val endpointPath: String,
    val codec: VoiceCodec = VoiceCodec.Opus,
)
