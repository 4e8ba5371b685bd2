/*
 * Carries out call actions (answer, reject, hang up, clear) as a foreground service, whether they
 * come from notification buttons or from Telecom callbacks, so the call runtime's work can finish
 * off the main thread. onStartCommand reads the action and the call extras. answer and finishCall
 * first promote the service to the foreground with a status notification. Each then launches one
 * coroutine that calls NspCallRuntime, updates NspTelecomBridge and the notifications, and stops
 * the service. The companion builds the intents and pending intents that lead back into
 * onStartCommand, and onDestroy cancels the last job and the whole scope.
 */
package ru.galsatra.nsp.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NspCallActionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps a failed call job from cancelling the scope for later commands, and
     * Dispatchers.IO hosts the blocking runtime calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only the most recently launched job is kept; a new command overwrites this reference without
     * cancelling the earlier job.
     */
    private var activeJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on ACTIVE_CHANNEL_ID.
        ensureChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A START_STICKY restart delivers a null intent, which is dropped here with no action
        // taken.
        val action = intent?.action ?: return START_NOT_STICKY
        // The clear action needs no call id, so it is handled before the extras are read.
        if (action == ACTION_CLEAR_ACTIVE) {
            clearActiveForeground()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // orEmpty turns a missing extra into "", so the blank check below rejects both an absent
        // id and an empty one.
        val callId = intent.getStringExtra(EXTRA_CALL_SESSION_ID).orEmpty()
        val remoteNumber = intent.getStringExtra(EXTRA_CALL_REMOTE_NUMBER).orEmpty()
        if (callId.isBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Any other action string does nothing here but still returns START_STICKY.
        when (action) {
            ACTION_ANSWER -> answer(callId, remoteNumber, startId)
            ACTION_REJECT -> finishCall(callId, remoteNumber, true, startId)
            ACTION_HANGUP -> finishCall(callId, remoteNumber, false, startId)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        activeJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun answer(
        callId: String,
        remoteNumber: String,
        startId: Int,
    ) {
        // start() uses startForegroundService, which obliges the service to call startForeground
        // soon, so this runs before any asynchronous work.
        startForeground(
            ACTIVE_NOTIFICATION_ID,
            activeCallNotification(callId, remoteNumber, "Подключение..."),
        )
        activeJob =
            serviceScope.launch {
                runCatching {
                    NspCallRuntime.acceptIncomingCall(applicationContext, callId)
                }.onSuccess { snapshot ->
                    Log.i(LOG_TAG, "notification answer succeeded call=$callId state=${snapshot.state}")
                    // On success the steps run in order: Telecom is marked active, the ringing
                    // notification is removed, the in-call screen opens, and the same id 22001 is
                    // reposted with the "active" text.
                    NspTelecomBridge.setActive(callId)
                    cancelIncomingNotification(applicationContext, callId)
                    openInCallScreen(callId, remoteNumber)
                    getSystemService(NotificationManager::class.java)!!
                        .notify(ACTIVE_NOTIFICATION_ID, activeCallNotification(callId, remoteNumber, "Разговор активен"))
                }.onFailure { error ->
                    Log.e(LOG_TAG, "notification answer failed call=$callId err=${error.message}", error)
                    // On failure the call is torn down: Telecom is disconnected with ERROR, media
                    // is closed, a hangup is attempted, and both notifications are removed before
                    // the service stops.
                    NspTelecomBridge.disconnect(callId, DisconnectCause.ERROR, error.message.orEmpty())
                    NspCallRuntime.closeMedia(callId)
                    // This is wrapped on its own so that a failing hangup cannot skip the cleanup
                    // steps after it.
                    runCatching { NspCallRuntime.hangupCall(applicationContext, callId) }
                    cancelIncomingNotification(applicationContext, callId)
                    clearActiveForeground()
                    stopSelf(startId)
                }
            }
    }

    private fun finishCall(
        callId: String,
        remoteNumber: String,
        rejected: Boolean,
        startId: Int,
    ) {
        startForeground(
            ACTIVE_NOTIFICATION_ID,
            activeCallNotification(callId, remoteNumber, "Завершение..."),
        )
        activeJob =
            serviceScope.launch {
                runCatching {
                    if (rejected) {
                        NspCallRuntime.rejectCall(applicationContext, callId)
                    } else {
                        NspCallRuntime.hangupCall(applicationContext, callId)
                    }
                }.onSuccess {
                    Log.i(LOG_TAG, "notification ${if (rejected) "reject" else "hangup"} succeeded call=$callId")
                }.onFailure { error ->
                    Log.e(LOG_TAG, "notification finish failed call=$callId err=${error.message}", error)
                }
                // The disconnect and the cleanup run whether or not the runtime call succeeded, so
                // Telecom and the notifications are always released.
                NspTelecomBridge.disconnect(
                    callId = callId,
                    cause = if (rejected) DisconnectCause.REJECTED else DisconnectCause.LOCAL,
                    reason = "",
                )
                cancelIncomingNotification(applicationContext, callId)
                clearActiveForeground()
                // With its startId, the service stops only when no command arrived after this one.
                stopSelf(startId)
            }
    }

    private fun clearActiveForeground() {
        // STOP_FOREGROUND_REMOVE drops the foreground notification. The explicit cancel also
        // removes a notification posted by notify() when the service is not in the foreground, as
        // on the ACTION_CLEAR_ACTIVE path.
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java)!!.cancel(ACTIVE_NOTIFICATION_ID)
    }

    /**
     * Builds an ongoing call notification whose title falls back to "NSP вызов" when the number is
     * blank. Its only button sends ACTION_HANGUP for the same call back to this service.
     */
    private fun activeCallNotification(
        callId: String,
        remoteNumber: String,
        text: String,
    ): Notification =
        NotificationCompat.Builder(applicationContext, ACTIVE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(remoteNumber.ifBlank { "NSP вызов" })
            .setContentText(text)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(
                android.R.drawable.sym_call_missed,
                "Завершить",
                actionPendingIntent(
                    applicationContext,
                    ACTION_HANGUP,
                    callId,
                    remoteNumber,
                ),
            ).build()

    private fun openInCallScreen(
        callId: String,
        remoteNumber: String,
    ) {
        val intent =
            Intent(applicationContext, IncomingCallActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a service context. CLEAR_TOP
                // brings an existing IncomingCallActivity forward and clears anything above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_CALL_SESSION_ID, callId)
                putExtra(EXTRA_CALL_REMOTE_NUMBER, remoteNumber)
            }
        // A failure to open the screen is only logged, so the answer path still updates the
        // notification.
        runCatching { startActivity(intent) }
            .onFailure { error ->
                Log.w(LOG_TAG, "open in-call screen failed call=$callId err=${error.message}", error)
            }
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                ACTIVE_CHANNEL_ID,
                "NSP active calls",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    companion object {
        private const val LOG_TAG = "NSPCallAction"
        private const val ACTIVE_CHANNEL_ID = "nsp_active_calls"
        /**
         * One fixed id is shared by every call, so only one active-call notification can exist at
         * a time.
         */
        private const val ACTIVE_NOTIFICATION_ID = 22001

        const val ACTION_ANSWER = "ru.galsatra.nsp.android.action.ANSWER_CALL"
        const val ACTION_REJECT = "ru.galsatra.nsp.android.action.REJECT_CALL"
        const val ACTION_HANGUP = "ru.galsatra.nsp.android.action.HANGUP_CALL"
        const val ACTION_CLEAR_ACTIVE = "ru.galsatra.nsp.android.action.CLEAR_ACTIVE_CALL_NOTIFICATION"

        fun start(
            context: Context,
            action: String,
            callId: String,
            remoteNumber: String,
        ) {
            val intent =
                Intent(context, NspCallActionService::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_CALL_SESSION_ID, callId)
                    .putExtra(EXTRA_CALL_REMOTE_NUMBER, remoteNumber)
            ContextCompat.startForegroundService(context, intent)
        }

        fun cancelIncomingNotification(context: Context, callId: String) {
            // Removes the notification posted under the id callId.hashCode(); the ringing notification
            // must use that same id for this to clear it.
            context.getSystemService(NotificationManager::class.java)!!.cancel(callId.hashCode())
        }

        /**
         * The notification is cancelled directly first. The service is then asked to leave the
         * foreground, and startService is wrapped because it can throw when the app is in the
         * background.
         */
        fun clearActiveNotification(context: Context) {
            val appContext = context.applicationContext
            appContext.getSystemService(NotificationManager::class.java)!!.cancel(ACTIVE_NOTIFICATION_ID)
            runCatching {
                appContext.startService(
                    Intent(appContext, NspCallActionService::class.java)
                        .setAction(ACTION_CLEAR_ACTIVE),
                )
            }
        }

        fun actionPendingIntent(
            context: Context,
            action: String,
            callId: String,
            remoteNumber: String,
        ): PendingIntent {
            val intent =
                Intent(context, NspCallActionService::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_CALL_SESSION_ID, callId)
                    .putExtra(EXTRA_CALL_REMOTE_NUMBER, remoteNumber)
            // The request code (callId + action).hashCode() gives each call and action pair its
            // own PendingIntent, so a call's answer and reject buttons keep separate extras.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same pair is requested again.
            return PendingIntent.getService(
                context,
                (callId + action).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
