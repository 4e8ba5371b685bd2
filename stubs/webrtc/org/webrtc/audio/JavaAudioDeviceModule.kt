// Stand-in for Android's WebRTC (org.webrtc): the real library is a native media engine with a
// microphone and a speaker behind it, built for Android devices, which this JVM can't load. It holds
// only the members the app calls (README, "WebRTC stand-in").
package org.webrtc.audio

import android.content.Context

/**
 * The real module drives the device's microphone and speaker; the stand-in plays and records nothing.
 */
class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}
