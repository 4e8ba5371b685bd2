/*
 * Runs a foreground service that, while a device config is stored, asks the backend for active
 * call sessions about every two seconds and raises one alert per new incoming ringing session.
 * Each alert is first reported to NspTelecomBridge. Then the full-screen call UI is tried, and a
 * CallStyle heads-up notification with answer and reject actions is posted only when full-screen
 * use is not allowed or the launch fails. The same loop reconciles pending events at most every
 * five seconds. An unauthorized response marks the device deauthorized and stops the service.
 */
package ru.galsatra.nsp.android

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.BackendUnauthorizedException
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore

class NoGmsCallListenerService : Service() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollingJob: Job? = null
    /**
     * Session ids already announced; it is only touched by the single polling coroutine and only
     * grows, so each id alerts at most once while this service instance lives.
     */
    private val notifiedCallIds = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before onStartCommand posts the foreground notification on
        // LISTENER_CHANNEL_ID, and onCreate always runs first.
        ensureChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns before startForeground and startPolling, so it never begins a new
        // polling loop.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start command; repeated starts are harmless because startPolling ignores
        // calls while a loop is active, and START_STICKY asks the system to recreate the service
        // after it is killed.
        startForeground(FOREGROUND_NOTIFICATION_ID, listenerNotification())
        startPolling()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pollingJob?.cancel()
        super.onDestroy()
    }

    private fun startPolling() {
        // Guards against a second concurrent loop, which would double the requests and race on
        // notifiedCallIds.
        if (pollingJob?.isActive == true) return
        pollingJob = serviceScope.launch {
            val store = AndroidDeviceConfigStore(applicationContext)
            val eventSyncer = PendingEventSyncer(applicationContext)
            // Starting at 0 makes the first iteration sync as soon as more than five seconds have
            // passed since boot; after that, with two-second delays plus request time, a sync
            // happens about every third iteration, for example at 0, about 6 and about 12 seconds.
            var lastPendingEventSyncAt = 0L
            while (isActive) {
                try {
                    // With no stored config nothing is requested, and the loop just waits and
                    // checks again, so the service idles until a config appears.
                    store.current()?.let { config ->
                        val client = HttpBackendClient(config.backendBaseUrl, config.authToken, config.tlsPins)
                        // A new client is built on each pass, so changes to the URL, token or TLS
                        // pins in the store take effect on the next poll.
                        client.listActiveCallSessions()
                            .filter { session -> session.direction == "incoming" && session.state.isIncomingRingingState() }
                            .forEach(::notifyIncomingCall)
                        // elapsedRealtime is monotonic, so wall-clock changes cannot skip or
                        // repeat a sync.
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastPendingEventSyncAt >= PENDING_EVENT_POLL_INTERVAL_MS) {
                            eventSyncer.reconcileAll()
                            lastPendingEventSyncAt = now
                        }
                    }
                } catch (error: Throwable) {
                    // A revoked device stops the service; onDestroy then cancels this job, so the
                    // following delay ends the loop instead of polling again.
                    if (error is BackendUnauthorizedException) {
                        Log.w(LOG_TAG, "no-GMS listener stopping after device authorization revoked")
                        store.markDeauthorized()
                        stopSelf()
                    } else {
                        // Any other failure is only logged, and the loop keeps going, so a backend
                        // that is down is retried every two seconds.
                        Log.w(LOG_TAG, "no-GMS polling failed: ${error.message}", error)
                    }
                }
                // The wait runs after both success and failure, which sets the two-second cadence
                // for every kind of pass.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun notifyIncomingCall(session: CallSessionSnapshot) {
        // add returns false for an id already seen, so sessions still ringing on later polls do
        // not alert again.
        if (!notifiedCallIds.add(session.id)) return
        Log.i(LOG_TAG, "incoming call notification session=${session.id} remote=${session.remoteNumber} state=${session.state}")
        NspTelecomBridge.reportIncomingCall(applicationContext, session.id, session.remoteNumber)

        val openAppIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_NOTIFICATION_TARGET, NotificationTarget.IncomingCall.wireValue)
            putExtra(EXTRA_CALL_SESSION_ID, session.id)
            putExtra(EXTRA_CALL_REMOTE_NUMBER, session.remoteNumber)
        }
        val fullScreenIntent = Intent(applicationContext, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_CALL_SESSION_ID, session.id)
            putExtra(EXTRA_CALL_REMOTE_NUMBER, session.remoteNumber)
        }
        // The request code comes from the session id, so each call gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras for that session only.
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            session.id.hashCode(),
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            callActivityOptionsBundle(),
        )
        // The suffix gives the full-screen intent a request code different from the content intent
        // of the same session.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            applicationContext,
            (session.id + "fullscreen").hashCode(),
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            callActivityOptionsBundle(),
        )
        // On the full-screen path a successful launch returns early, so no notification is posted
        // and the answer and reject intents are never built.
        val fullScreenAllowed = FullScreenIntentAccess.canUse(applicationContext)
        if (fullScreenAllowed) {
            val launchedUi = IncomingCallUiLauncher.launch(
                context = applicationContext,
                callId = session.id,
                remoteNumber = session.remoteNumber,
                source = "no-gms-listener",
            )
            if (launchedUi) {
                Log.i(LOG_TAG, "incoming call handled by full-screen UI without heads-up notification session=${session.id}")
                return
            }
            Log.w(LOG_TAG, "incoming call full-screen UI launch failed; falling back to heads-up notification session=${session.id}")
        } else {
            Log.w(LOG_TAG, "incoming call full-screen intent unavailable; falling back to heads-up notification session=${session.id}")
        }
        val answerIntent = NspCallActionService.actionPendingIntent(
            context = applicationContext,
            action = NspCallActionService.ACTION_ANSWER,
            callId = session.id,
            remoteNumber = session.remoteNumber,
        )
        val rejectIntent = NspCallActionService.actionPendingIntent(
            context = applicationContext,
            action = NspCallActionService.ACTION_REJECT,
            callId = session.id,
            remoteNumber = session.remoteNumber,
        )
        // A blank remote number is shown as a fixed placeholder label, both here and in the
        // content text.
        val caller = Person.Builder()
            .setName(session.remoteNumber.ifBlank { "Неизвестный номер" })
            .setImportant(true)
            .build()

        // This point is reached only when full-screen use is not allowed or the launch failed; the
        // full-screen intent is still attached, marked high priority only when it is allowed. The
        // ongoing notification removes itself after 90 seconds.
        val notification = NotificationCompat.Builder(applicationContext, INCOMING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Входящий вызов")
            .setContentText(session.remoteNumber.ifBlank { "Неизвестный номер" })
            .setContentIntent(contentIntent)
            .setFullScreenIntent(fullScreenPendingIntent, fullScreenAllowed)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    rejectIntent,
                    answerIntent,
                ),
            )
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFF34C759.toInt())
            .setColorized(true)
            .setTimeoutAfter(INCOMING_CALL_NOTIFICATION_TIMEOUT_MS)
            .build()
        // Uses the same hash as the content intent's request code, so a repeat post for one
        // session replaces its notification instead of stacking.
        getSystemService(NotificationManager::class.java)!!.notify(session.id.hashCode(), notification)
    }

    /**
     * Low priority keeps the permanent foreground notification quiet, in contrast to the
     * high-importance incoming channel.
     */
    private fun listenerNotification(): Notification =
        NotificationCompat.Builder(applicationContext, LISTENER_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("NSP listener active")
            .setContentText("GrapheneOS no-GMS delivery: polling incoming calls")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun ensureChannels() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Recreating an existing channel does not change its sound or importance on Android, so
        // changes to these settings need a new channel id.
        manager.createNotificationChannel(
            NotificationChannel(
                LISTENER_CHANNEL_ID,
                "NSP no-GMS listener",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                INCOMING_CHANNEL_ID,
                "NSP incoming calls",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Full-screen incoming call notifications with answer and reject actions"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(true)
                // The ringtone sound with ringtone usage makes the heads-up fallback ring like a
                // phone call rather than play a short notification sound.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
    }

    companion object {
        private const val LISTENER_CHANNEL_ID = "nsp_no_gms_listener"
        private const val INCOMING_CHANNEL_ID = "nsp_no_gms_incoming_calls_fullscreen_v3"
        private const val ACTION_START = "ru.galsatra.nsp.android.action.START_NO_GMS_LISTENER"
        private const val ACTION_STOP = "ru.galsatra.nsp.android.action.STOP_NO_GMS_LISTENER"
        private const val LOG_TAG = "NSPNoGmsCalls"
        private const val FOREGROUND_NOTIFICATION_ID = 21001
        private const val POLL_INTERVAL_MS = 2_000L
        private const val PENDING_EVENT_POLL_INTERVAL_MS = 5_000L
        private const val INCOMING_CALL_NOTIFICATION_TIMEOUT_MS = 90_000L

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does on every non-stop start.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, NoGmsCallListenerService::class.java).setAction(ACTION_START),
            )
        }

        /**
         * Delivers ACTION_STOP through onStartCommand rather than calling stopService directly.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, NoGmsCallListenerService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}

/**
 * On Android 14 and later, both call PendingIntents carry options that let their creator's
 * privilege start the activity from the background; older versions get null and default behaviour.
 */
private fun callActivityOptionsBundle(): Bundle? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ActivityOptions.makeBasic()
            .setPendingIntentCreatorBackgroundActivityStartMode(backgroundActivityStartMode())
            .toBundle()
    } else {
        null
    }

// Lets the pending intent creator start the call UI from the background.
private fun backgroundActivityStartMode(): Int =
    if (Build.VERSION.SDK_INT >= 36) {
        // Android 16 and later use ALLOW_ALWAYS; older versions keep the deprecated ALLOWED
        // constant, with its deprecation warning suppressed.
        3 // ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS
    } else {
        @Suppress("DEPRECATION")
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
    }

/**
 * Matching ignores case and surrounding spaces, so " Ringing_Remote " passes while "connected"
 * does not.
 */
internal fun String.isIncomingRingingState(): Boolean =
    trim().lowercase() in setOf("ringing", "ringing_remote")
