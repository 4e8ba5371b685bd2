/*
 * Enrolls the device from a broadcast, but only in a debuggable build. The receiver reads the
 * backend URL, token and TLS pins from intent extras, builds an enrollment repository over the
 * config, crypto and settings stores, and calls enroll on an IO coroutine. goAsync keeps the
 * broadcast open while that runs, and finish in the finally block closes it whatever the outcome.
 * After a successful enroll, an optional boolean extra starts the no-GMS listener service.
 */
package ru.galsatra.nsp.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.network.AndroidPushMode
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore

class DebugEnrollmentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Checked first, so a non-debuggable app returns before any extra is read.
        if (!isDebuggable(context)) {
            Log.w(TAG, "ignored debug enrollment broadcast for non-debuggable app")
            return
        }

        // trim then orEmpty turn a missing or whitespace-only extra into an empty string, which
        // the isBlank check below rejects.
        val backendBaseUrl = intent.getStringExtra(EXTRA_BACKEND_URL)?.trim().orEmpty()
        val enrollmentToken = intent.getStringExtra(EXTRA_ENROLLMENT_TOKEN)?.trim().orEmpty()
        if (backendBaseUrl.isBlank() || enrollmentToken.isBlank()) {
            Log.e(TAG, "missing backend URL or enrollment token")
            return
        }

        // Without finish the broadcast would stay pending; the finally block runs it both on
        // success and after any thrown error.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // applicationContext is used because this work continues after onReceive has
                // returned.
                val repository =
                    AndroidEnrollmentRepository(
                        configStore = AndroidDeviceConfigStore(context.applicationContext),
                        pendingEventCrypto = AndroidPendingEventCrypto(),
                        settingsStore = SettingsPreferencesStore(context.applicationContext),
                    )
                // TLS pins are optional here, and an absent extra is passed as an empty string.
                val response =
                    repository.enroll(
                        EnrollmentState(
                            backendBaseUrl = backendBaseUrl,
                            enrollmentToken = enrollmentToken,
                            tlsPins = intent.getStringExtra(EXTRA_TLS_PINS)?.trim().orEmpty(),
                            pushMode =
                                AndroidPushMode.fromDebugValue(
                                    intent.getStringExtra(EXTRA_PUSH_MODE),
                                ),
                        ),
                    )
                Log.i(TAG, "debug enrollment succeeded device_id=${response.deviceId} push_mode=${response.pushMode}")
                // Reached only when enroll returned without throwing; the extra defaults to false.
                if (intent.getBooleanExtra(EXTRA_START_NO_GMS_LISTENER, false)) {
                    NoGmsCallListenerService.start(context.applicationContext)
                    Log.i(TAG, "debug no-GMS listener start requested")
                }
            } catch (throwable: Throwable) {
                // Any Throwable is logged and swallowed, so the sender gets no failure signal.
                Log.e(TAG, "debug enrollment failed: ${throwable.message}", throwable)
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * Masks the flags with FLAG_DEBUGGABLE; a nonzero result means the bit is set.
     */
    private fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private companion object {
        const val TAG = "NSPDebugEnrollment"
        const val EXTRA_BACKEND_URL = "ru.galsatra.nsp.android.extra.DEBUG_BACKEND_URL"
        const val EXTRA_ENROLLMENT_TOKEN = "ru.galsatra.nsp.android.extra.DEBUG_ENROLLMENT_TOKEN"
        const val EXTRA_TLS_PINS = "ru.galsatra.nsp.android.extra.DEBUG_TLS_PINS"
        const val EXTRA_PUSH_MODE = "ru.galsatra.nsp.android.extra.DEBUG_PUSH_MODE"
        const val EXTRA_START_NO_GMS_LISTENER = "ru.galsatra.nsp.android.extra.DEBUG_START_NO_GMS_LISTENER"
    }
}

// The debug value is currently ignored; debug enrollment always uses polling.
internal fun AndroidPushMode.Companion.fromDebugValue(value: String?): AndroidPushMode {
    return AndroidPushMode.Polling
}
