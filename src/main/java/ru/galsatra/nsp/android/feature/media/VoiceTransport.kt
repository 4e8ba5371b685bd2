/*
 * Suspending contract that joins a call's media from a descriptor, returning a session, and hangs
 * up by call id.
 */
package ru.galsatra.nsp.android.feature.media

interface VoiceTransport {
    suspend fun join(callId: String, descriptor: RelayMediaDescriptor): VoiceTransportSession
    suspend fun hangup(callId: String)
}
