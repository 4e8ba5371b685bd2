/*
 * Plays the default ringtone on a loop for an incoming call, first switching the audio manager to
 * ringtone mode with the speakerphone on. The previous mode and speaker state are put back when
 * playback stops or fails. start sets up the route before it builds the MediaPlayer, and the
 * prepare failure path, the runtime error listener and stop all end in restoreAudioRoute. The
 * routeConfigured flag and the saved previous values are shared state, so setup and restore each
 * take effect at most once per ringing cycle.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.Settings
import android.util.Log

class IncomingCallRingtonePlayer(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)!!
    private var player: MediaPlayer? = null
    /**
     * Stays null until configureRingtoneRoute captures the current state and is cleared again on
     * restore; null means there is nothing to put back.
     */
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneOn: Boolean? = null
    /**
     * True only between a successful route setup and the next restore, so a second setup cannot
     * overwrite the saved originals with ringtone-mode values.
     */
    private var routeConfigured = false

    fun start() {
        // A second start while ringing does nothing; a player that exists but is not playing is
        // torn down by stop before a new one is built.
        if (player?.safeIsPlaying() == true) return
        stop()
        configureRingtoneRoute()
        // Falls back to the system default ringtone URI when no actual default ringtone is set.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE)
            ?: Settings.System.DEFAULT_RINGTONE_URI
        val mediaPlayer = MediaPlayer()
        player = runCatching {
            mediaPlayer.apply {
                setDataSource(appContext, uri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                isLooping = true
                // If this player is still the current one, it is dropped so a later stop does not
                // touch a released player; returning true marks the error as handled.
                setOnErrorListener { _, _, _ ->
                    if (player === this) player = null
                    runCatching { release() }
                    restoreAudioRoute()
                    true
                }
                prepare()
                start()
            }
        }.onFailure { error ->
            runCatching { mediaPlayer.release() }
            // The route was already switched before setDataSource or prepare threw, so it must be
            // restored here; player ends up null through getOrNull.
            restoreAudioRoute()
            Log.w(LOG_TAG, "incoming ringtone start failed: ${error.message}", error)
        }.getOrNull()
    }

    fun stop() {
        val current = player ?: return
        // The field is cleared before release, so the error listener's identity check no longer
        // matches this instance.
        player = null
        runCatching {
            // stop is only called on a player that reports playing; release still runs after
            // reset.
            if (current.safeIsPlaying()) current.stop()
            current.reset()
            current.release()
        }.onFailure { error ->
            Log.w(LOG_TAG, "incoming ringtone stop failed: ${error.message}", error)
        }
        restoreAudioRoute()
    }

    private fun configureRingtoneRoute() {
        if (routeConfigured) return
        runCatching {
            previousAudioMode = audioManager.mode
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_RINGTONE
            audioManager.isSpeakerphoneOn = true
            routeConfigured = true
        }.onFailure { error ->
            Log.w(LOG_TAG, "incoming ringtone route setup failed: ${error.message}", error)
        }
    }

    private fun restoreAudioRoute() {
        if (!routeConfigured) return
        routeConfigured = false
        runCatching {
            previousSpeakerphoneOn?.let { audioManager.isSpeakerphoneOn = it }
            previousAudioMode?.let { audioManager.mode = it }
        }.onFailure { error ->
            Log.w(LOG_TAG, "incoming ringtone route restore failed: ${error.message}", error)
        }
        previousSpeakerphoneOn = null
        previousAudioMode = null
    }

    /**
     * isPlaying can throw on a player in a bad state; any such failure counts as not playing.
     */
    private fun MediaPlayer.safeIsPlaying(): Boolean {
        return runCatching { isPlaying }.getOrDefault(false)
    }

    private companion object {
        const val LOG_TAG = "NSPRingtone"
    }
}
