/*
 * Fetches encrypted pending events for this device from the backend, decrypts each into JSON,
 * records SMS and missed calls in the local timeline, posts a notification, and then acknowledges
 * the event. Both public entry points load the stored config first and return quietly when none
 * exists. Each call builds a fresh pinned-TLS client from that config. An unauthorized response
 * marks the device deauthorized, posts a settings notification and rethrows. All notifications
 * share one high-importance channel, and each event's notification id comes from its event id.
 */
package ru.galsatra.nsp.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import org.json.JSONObject

import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.crypto.EncryptedPendingEventEnvelope
import ru.galsatra.nsp.android.core.network.BackendUnauthorizedException
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.network.PendingEventEnvelope
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore

class PendingEventSyncer(context: Context) {
    private val appContext = context.applicationContext
    private val configStore = AndroidDeviceConfigStore(appContext)
    private val crypto = AndroidPendingEventCrypto()
    private val timelineStore = LocalCallTimelineStore(appContext)

    suspend fun reconcileAll() {
        val config = configStore.current() ?: return
        val client = HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
        try {
            // Events are handled one at a time in list order. An exception from any one of them
            // (decryption, JSON parsing or ack) ends the loop, so that event and every later one
            // stay pending.
            client.listPendingEvents(config.deviceId).forEach { event ->
                processEvent(client, config.deviceId, event)
            }
        } catch (error: BackendUnauthorizedException) {
            handleDeviceAuthorizationRevoked()
            // The error is rethrown after the local cleanup so the caller still sees the failure.
            // Other exception types pass through with no deauthorization.
            throw error
        }
    }

    suspend fun processEvent(eventId: String) {
        val config = configStore.current() ?: return
        val client = HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
        try {
            val event = client.getPendingEvent(config.deviceId, eventId)
            processEvent(client, config.deviceId, event)
        } catch (error: BackendUnauthorizedException) {
            handleDeviceAuthorizationRevoked()
            throw error
        }
    }

    private suspend fun processEvent(client: HttpBackendClient, deviceId: String, event: PendingEventEnvelope) {
        val payload = decryptPayload(event)
        // Event types other than these two post no notification but are still acknowledged below.
        when (event.eventType) {
            "incoming_sms" -> showSMSNotification(event, payload)
            "incoming_call_missed" -> showMissedCallNotification(event, payload)
        }
        // The ack comes last, so an event is removed from the backend only after decryption and
        // display succeed. A failure before this line leaves the event pending for a later run.
        client.ackPendingEvent(deviceId, event.id)
    }

    private suspend fun decryptPayload(event: PendingEventEnvelope): JSONObject {
        val plaintext = crypto.decryptPendingEvent(
            EncryptedPendingEventEnvelope(
                id = event.id,
                ciphertextBase64 = event.ciphertextBase64,
                nonceBase64 = event.nonceBase64,
                saltBase64 = event.saltBase64,
                serverPublicKeyBase64 = event.serverPublicKeyBase64,
            ),
        )
        // The returned bytes are treated as UTF-8 JSON text. A non-JSON result makes JSONObject
        // throw, which skips the ack.
        return JSONObject(String(plaintext, Charsets.UTF_8))
    }

    private fun showSMSNotification(event: PendingEventEnvelope, payload: JSONObject) {
        val sms = payload.optJSONObject("sms")
        val incomingRecord = sms?.let(SMSRecord::fromJson)
        if (incomingRecord != null) {
            // A storage failure is swallowed so the notification is still shown. Listeners are
            // told the timeline changed either way.
            runCatching { timelineStore.upsertMessage(incomingRecord) }
            NspRuntimeEvents.notifyTimelineChanged()
            // Suppression can only happen when a record was parsed. A missing or unparseable sms
            // object always produces a notification.
            if (NspRuntimeEvents.shouldSuppressIncomingSmsNotification(incomingRecord.threadKey)) {
                return
            }
        }
        // optString returns an empty string for a missing key, so a missing or blank number falls
        // back to the fixed title.
        val remoteNumber = sms?.optString("remote_number")?.takeIf { it.isNotBlank() } ?: "NSP"
        val body = sms?.optString("body")?.takeIf { it.isNotBlank() } ?: "Новое смс сообщение"
        showNotification(
            id = notificationId(event.id),
            title = remoteNumber,
            body = body,
            target = NotificationTarget.Messages,
        )
    }

    private fun showMissedCallNotification(event: PendingEventEnvelope, payload: JSONObject) {
        val call = payload.optJSONObject("call")
        if (call != null) {
            // Parse and storage errors from the call record are both swallowed. The notification
            // below is posted either way.
            runCatching { timelineStore.upsertCall(CallRecord.fromJson(call)) }
            NspRuntimeEvents.notifyTimelineChanged()
        }
        val caller = call?.optString("caller_number")?.takeIf { it.isNotBlank() } ?: "Неизвестный номер"
        showNotification(
            id = notificationId(event.id),
            title = "Пропущенный вызов",
            body = caller,
            target = NotificationTarget.Recents,
        )
    }

    private fun showNotification(
        id: Int,
        title: String,
        body: String,
        target: NotificationTarget,
    ) {
        ensureChannel()
        val intent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_NOTIFICATION_TARGET, target.wireValue)
        }
        // Using the notification id as the request code keeps one PendingIntent per event.
        // FLAG_UPDATE_CURRENT refreshes the target extra when an id repeats.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        appContext.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
    }

    /**
     * Re-creating an existing channel id does not reset settings the user changed, so this runs
     * before every notification.
     */
    private fun ensureChannel() {
        val manager = appContext.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "NSP events",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    private suspend fun handleDeviceAuthorizationRevoked() {
        // The device is marked deauthorized before the notification, so the stored state changes
        // even if posting fails.
        configStore.markDeauthorized()
        showNotification(
            id = AUTHORIZATION_REVOKED_NOTIFICATION_ID,
            title = "Регистрация прекращена",
            body = "Регистрация этого клиента прекращена. Для повторного подключения введите kit enrollment token.",
            target = NotificationTarget.Settings,
        )
    }

    /**
     * String.hashCode may be negative, which is a valid notification id. Two event ids with equal
     * hashes would share one notification.
     */
    private fun notificationId(eventId: String): Int = eventId.hashCode()
}

private const val CHANNEL_ID = "nsp_events"
/**
 * A fixed id means repeated revocations replace a single notification.
 */
private const val AUTHORIZATION_REVOKED_NOTIFICATION_ID = 5351184

/**
 * Intent extra key that carries target.wireValue in the notification's tap intent.
 */
const val EXTRA_NOTIFICATION_TARGET = "ru.galsatra.nsp.android.NOTIFICATION_TARGET"
const val EXTRA_CALL_SESSION_ID = "ru.galsatra.nsp.android.CALL_SESSION_ID"
const val EXTRA_CALL_REMOTE_NUMBER = "ru.galsatra.nsp.android.CALL_REMOTE_NUMBER"
