// A stand-in for the kit backend's stored records: devices, pending events, SMS, modem schedule
// (see BackendStub.kt).
package ru.galsatra.nsp.stub.backend

import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

internal const val DONGLE_NAME = "dongle0"

/** An enrolled phone; enrollment is the last body it sent to POST /api/v1/devices. */
class StubDevice(val id: String, var token: String, var enrollment: JSONObject) {
    var revoked = false
    val createdAt = now()
    var updatedAt = createdAt
    var lastSeenAt = createdAt
    val pendingEvents = mutableListOf<StubEvent>()
    val eventPublicKey: String get() = enrollment.optString("event_public_key")

    internal fun toJson(current: Boolean): JSONObject = JSONObject().put("id", id)
        .put("device_name", enrollment.optString("device_name")).put("platform", enrollment.optString("platform"))
        .put("created_at", createdAt).put("updated_at", updatedAt).put("last_seen_at", lastSeenAt)
        .put("has_voip_token", enrollment.optString("voip_token").isNotEmpty())
        .put("has_alert_token", enrollment.optString("alert_token").isNotEmpty())
        .put("push_mode", enrollment.optString("push_mode")).put("current", current)
}

/** A pending event as sealed for one device. */
class StubEvent(val id: String, val type: String, val entityId: String, sealed: SealedEvent) {
    private val json = JSONObject().put("id", id).put("event_type", type).put("entity_id", entityId)
        .put("ciphertext_b64", sealed.ciphertext).put("nonce_b64", sealed.nonce).put("salt_b64", sealed.salt)
        .put("server_public_key_b64", sealed.serverPublicKey).put("created_at", now())

    internal fun toJson(): JSONObject = json
}

/** An SMS through the kit's modem; direction "outgoing" (sent by the app) or "incoming". */
class StubSms(val id: String, val direction: String, val remoteNumber: String, val body: String) {
    val createdAt = now()

    internal fun toJson(): JSONObject = JSONObject().put("id", id).put("direction", direction)
        .put("remote_number", remoteNumber).put("dongle_name", DONGLE_NAME).put("body", body)
        .put("status", if (direction == "outgoing") "sent" else "received")
        .put("created_at", createdAt).put("updated_at", createdAt)
}

/** The modem's daily on-window, minutes of the day in timezone. */
data class StubModemSchedule(
    val enabled: Boolean = false,
    val timezone: String = "UTC",
    val startMinuteOfDay: Int = 0,
    val endMinuteOfDay: Int = 0,
    val updatedAt: String = "",
) {
    internal fun toJson(): JSONObject {
        val minute = ZonedDateTime.now(ZoneId.of(timezone)).let { it.hour * 60 + it.minute }
        val inWindow = if (startMinuteOfDay <= endMinuteOfDay) minute in startMinuteOfDay until endMinuteOfDay
        else minute >= startMinuteOfDay || minute < endMinuteOfDay
        return JSONObject().put("enabled", enabled).put("timezone", timezone)
            .put("start_minute_of_day", startMinuteOfDay).put("end_minute_of_day", endMinuteOfDay)
            .put("updated_at", updatedAt).put("window_active", enabled && inWindow)
    }
}
