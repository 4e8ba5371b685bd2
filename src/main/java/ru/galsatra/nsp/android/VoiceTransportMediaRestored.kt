/*
 * Forwards a media-restored event, with its call id, to the view model's handler.
 */
package ru.galsatra.nsp.android

internal fun AppViewModel.voiceTransportMediaRestored(callId: String) =
    handleVoiceTransportMediaRestored(callId)
