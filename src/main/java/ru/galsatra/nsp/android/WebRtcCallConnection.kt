/*
 * Bundles a peer connection with its local audio source and track. Callers can mute the microphone
 * and release all three objects with one close call.
 */
package ru.galsatra.nsp.android

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection

internal class WebRtcCallConnection(
    val peerConnection: PeerConnection,
    private val audioSource: AudioSource,
    private val audioTrack: AudioTrack,
) {
    val audioQualityCounterState = AndroidCallAudioQualityCounterState()

    fun setMicrophoneMuted(isMuted: Boolean) {
        audioTrack.setEnabled(!isMuted)
    }

    /**
     * The track is disabled and disposed before its source, and the peer connection is closed
     * before it is disposed.
     */
    fun close() {
        audioTrack.setEnabled(false)
        audioTrack.dispose()
        audioSource.dispose()
        peerConnection.close()
        peerConnection.dispose()
    }
}
