package ru.galsatra.nsp.android

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays the ringback tone on the call stream while an outgoing call waits for an answer; start
 * and stop may be called repeatedly.
 */
class OutgoingRingbackPlayer(context: Context) {
    private var toneGenerator: ToneGenerator? = null

    @Synchronized
    fun start() {
        if (toneGenerator != null) return
        // The supervisory ringtone repeats until stopped.
        toneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME) }
            .getOrNull()
            ?.also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    }

    @Synchronized
    fun stop() {
        toneGenerator?.run {
            stopTone()
            release()
        }
        toneGenerator = null
    }

    private companion object {
        const val TONE_VOLUME = 80
    }
}
