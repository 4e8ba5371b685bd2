/*
 * Turns the screen off while something covers the proximity sensor by holding a proximity wake
 * lock, which setEnabled acquires or releases. On devices that lack this wake lock level,
 * setEnabled only logs a warning when asked to enable.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.os.PowerManager
import android.util.Log

class ProximityScreenController(context: Context) {
  private val powerManager = context.applicationContext.getSystemService(PowerManager::class.java)!!
  private val wakeLock =
    if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
      powerManager.newWakeLock(
        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
        "NSP:InCallProximity",
      ).also { lock ->
        lock.setReferenceCounted(false)
      }
    } else {
      null
    }

  fun setEnabled(enabled: Boolean) {
    val lock = wakeLock ?: run {
      if (enabled) {
        Log.w(LOG_TAG, "proximity wake lock is not supported")
      }
      return
    }
    if (enabled && !lock.isHeld) {
      // Failures are logged rather than thrown, so the caller carries on either way.
      runCatching {
        lock.acquire()
      }.onSuccess {
        Log.i(LOG_TAG, "proximity wake lock acquired")
      }.onFailure { error ->
        Log.w(LOG_TAG, "proximity wake lock acquire failed: ${error.message}")
      }
    } else if (!enabled && lock.isHeld) {
      runCatching {
        // This flag keeps the screen off after release until the sensor no longer reports a nearby
        // object.
        lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
      }.onSuccess {
        Log.i(LOG_TAG, "proximity wake lock released")
      }.onFailure { error ->
        Log.w(LOG_TAG, "proximity wake lock release failed: ${error.message}")
      }
    }
  }

  private companion object {
    const val LOG_TAG = "NSPProximity"
  }
}
