/*
 * Lists the two voice codecs a relay descriptor or joined session can carry.
 */
package ru.galsatra.nsp.android.feature.media

enum class VoiceCodec {
    Opus,
    Pcmu,
}
