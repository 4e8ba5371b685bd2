// Stand-in for Android's WebRTC (org.webrtc): the real library is a native media engine with a
// microphone and a speaker behind it, built for Android devices, which this JVM can't load. It holds
// only the members the app calls (README, "WebRTC stand-in").
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enableInternalTracer: Boolean): Builder = this
            fun setFieldTrials(fieldTrials: String): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: JavaAudioDeviceModule): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(configuration, observer)

    // The constraints tune a microphone's processing; the stand-in has no microphone.
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

/**
 * Nothing native stands behind a source or a track here, so dispose has nothing to free.
 */
class AudioSource internal constructor() {
    fun dispose() = Unit
}

class AudioTrack internal constructor(private val id: String) {
    @Volatile
    private var enabled = true

    fun id(): String = id

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() = Unit
}

class RtpSender internal constructor(internal val track: AudioTrack, internal val streamIds: List<String>) {
    internal val ssrc = kotlin.random.Random.nextLong(1, 1L shl 32)
    var parameters = RtpParameters(listOf(RtpParameters.Encoding()))
}

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    class Encoding internal constructor() {
        var maxBitrateBps: Int? = null
        var minBitrateBps: Int? = null
        var adaptiveAudioPacketTime = false
    }
}
