/*
 * Lets a call choose where its audio plays and whether the microphone is muted, and reports which
 * outputs can be used. On Android 12 (API 31, S) and later, a route is matched against the audio
 * manager's communication devices and one of them is selected. On older releases, the speakerphone
 * flag and Bluetooth SCO are switched directly. A device callback registered at construction
 * passes a freshly computed route set to onRoutesChanged when devices are added or removed, until
 * release() unregisters it. setRoute and setMicrophoneMuted both switch the manager into
 * communication mode first.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

class AndroidAudioRouteController(
    context: Context,
    onRoutesChanged: (Set<AndroidAudioRoute>) -> Unit = {},
) {
    // Goes through the application context so the caller's context is not held; the !! throws if
    // the system returns no audio service.
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)!!

    // Both callbacks ignore which devices changed and recompute the whole route set with
    // availableRoutes().
    private val devicesCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = onRoutesChanged(availableRoutes())

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = onRoutesChanged(availableRoutes())
    }

    init {
        // Devices coming and going (a Bluetooth headset, say) change the routes a call can use.
        audioManager.registerAudioDeviceCallback(devicesCallback, null)
    }

    /** Stops the route updates, so the process-wide audio manager no longer holds the owner. */
    fun release() = audioManager.unregisterAudioDeviceCallback(devicesCallback)

    // Returns whether the route took effect. On API 31+ this is the result of
    // setCommunicationDevice, or false when no available device matches. On older releases it is
    // always true, because the legacy calls give no result.
    fun setRoute(route: AndroidAudioRoute): Boolean {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Takes the first match, so when several Bluetooth devices are present, the order of
            // availableCommunicationDevices decides which one is used.
            val target = audioManager.availableCommunicationDevices.firstOrNull { device ->
                device.matchesRoute(route)
            }
            if (target == null) {
                Log.w(LOG_TAG, "audio route target not found route=$route devices=${debugCommunicationDevices()}")
                false
            } else {
                val applied = audioManager.setCommunicationDevice(target)
                Log.i(LOG_TAG, "audio route set route=$route applied=$applied target=${target.productName}/${target.type}")
                applied
            }
        } else {
            // Before API 31, the speaker flag is on only for Speaker; Earpiece and Bluetooth both
            // clear it.
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = route == AndroidAudioRoute.Speaker
            @Suppress("DEPRECATION")
            if (route == AndroidAudioRoute.Bluetooth) {
                audioManager.startBluetoothSco()
            } else {
                audioManager.stopBluetoothSco()
            }
            Log.i(LOG_TAG, "legacy audio route set route=$route speaker=${audioManager.isSpeakerphoneOn}")
            true
        }
    }

    // Enters communication mode before muting, the same way setRoute does.
    fun setMicrophoneMuted(isMuted: Boolean) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.setMicrophoneMute(isMuted)
    }

    // Maps each communication device to a route and drops types that are not listed. Duplicates
    // collapse in the set, so two Bluetooth devices give one Bluetooth entry. If no device maps,
    // it falls back to Earpiece and Speaker. Before API 31, all three routes are reported whether
    // or not a Bluetooth device is connected.
    fun availableRoutes(): Set<AndroidAudioRoute> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices
                .mapNotNull { device ->
                    when (device.type) {
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AndroidAudioRoute.Earpiece
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AndroidAudioRoute.Speaker
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_BLE_SPEAKER,
                        AudioDeviceInfo.TYPE_BLE_BROADCAST,
                        -> AndroidAudioRoute.Bluetooth
                        else -> null
                    }
                }
                .toSet()
                .ifEmpty { setOf(AndroidAudioRoute.Earpiece, AndroidAudioRoute.Speaker) }
        } else {
            setOf(
                AndroidAudioRoute.Earpiece,
                AndroidAudioRoute.Speaker,
                AndroidAudioRoute.Bluetooth,
            )
        }
    }

    // Uses the same type groups as availableRoutes. A type added to one list must also go in the
    // other, or setRoute could fail to find a device for a route that was reported as available.
    private fun AudioDeviceInfo.matchesRoute(route: AndroidAudioRoute): Boolean = when (route) {
        AndroidAudioRoute.Earpiece -> type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        AndroidAudioRoute.Speaker -> type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        AndroidAudioRoute.Bluetooth -> type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            type == AudioDeviceInfo.TYPE_BLE_BROADCAST
    }

    // Formats devices as productName/type for the warning in setRoute; before API 31 there is no
    // device list, so it returns only a marker.
    private fun debugCommunicationDevices(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "legacy"
        return audioManager.availableCommunicationDevices.joinToString {
            "${it.productName}/${it.type}"
        }
    }

    private companion object {
        const val LOG_TAG = "NSPAudioRoute"
    }
}
