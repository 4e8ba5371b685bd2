/*
 * Forwards a media-interrupted event, with its call id and reason, to its handler.
 */
package ru.galsatra.nsp.android

internal fun AppViewModel.voiceTransportMediaInterrupted(callId: String, reason: String) =
    handleVoiceTransportMediaInterrupted(callId, reason)
