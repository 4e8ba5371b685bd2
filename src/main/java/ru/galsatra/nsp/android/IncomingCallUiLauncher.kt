/*
 * Starts the incoming call activity from any context, passing the call id and remote number as
 * extras, and reports whether the launch request went through. Screen interactivity and keyguard
 * lock state are read only for the log lines, and either may log as null if its service is
 * unavailable.
 */
package ru.galsatra.nsp.android

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

object IncomingCallUiLauncher {
    private const val LOG_TAG = "NSPIncomingCallUI"

    fun launch(
        context: Context,
        callId: String,
        remoteNumber: String,
        source: String,
    ): Boolean {
        // A blank call id is rejected without launching anything, and the caller gets false.
        if (callId.isBlank()) return false
        val appContext = context.applicationContext
        val power = appContext.getSystemService(PowerManager::class.java)
        val keyguard = appContext.getSystemService(KeyguardManager::class.java)
        // NEW_TASK is required when starting from the application context; SINGLE_TOP with
        // CLEAR_TOP lets a running instance on top receive the new call instead of a second copy
        // being stacked.
        val intent = Intent(appContext, IncomingCallActivity::class.java)
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            .putExtra(EXTRA_CALL_SESSION_ID, callId)
            .putExtra(EXTRA_CALL_REMOTE_NUMBER, remoteNumber)
        // Any exception from startActivity is captured rather than thrown, so the caller only sees
        // the boolean.
        val result = runCatching { appContext.startActivity(intent) }
        if (result.isSuccess) {
            Log.i(
                LOG_TAG,
                "incoming call UI launch requested source=$source call=$callId interactive=${power?.isInteractive} locked=${keyguard?.isKeyguardLocked}",
            )
        }
        result.onFailure { error ->
            Log.w(
                LOG_TAG,
                "incoming call UI launch failed source=$source call=$callId interactive=${power?.isInteractive} locked=${keyguard?.isKeyguardLocked} err=${error.message}",
                error,
            )
        }
        // True means only that startActivity returned without throwing, not that the screen is
        // visible.
        return result.isSuccess
    }
}
