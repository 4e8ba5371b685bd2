/*
 * Declares the suspend operations a backend client offers, plus the shared helpers an
 * implementation builds on. openConnection builds an HttpURLConnection with fixed timeouts from a
 * base URL and a path. Once the connection is established, validateTlsPins checks the server's
 * certificate chain against configured SHA-256 key pins, and urlPathSegment escapes identifiers
 * placed into paths. The JSONObject extension mappers turn response bodies into model objects,
 * mostly through lenient opt getters, so absent keys yield empty strings, zeros or false.
 * backendErrorMessage derives a message from an error body, and wireValue and fromWireValue
 * convert push modes to and from their string form.
 */
package ru.galsatra.nsp.android.core.network

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Every operation is a suspend function, so it must be called from a coroutine or from another
 * suspend function.
 */
interface BackendClient {
    suspend fun getWanStatus(): WANStatusResponse
    suspend fun controlWan(action: WanControlAction): WANControlResponse
    suspend fun getModemStatus(): ModemStatusResponse
    suspend fun getModemSchedule(): ModemScheduleResponse
    suspend fun updateModemSchedule(schedule: ModemScheduleRequest): ModemScheduleResponse
    suspend fun controlModem(action: ModemControlAction): ModemControlResponse
    suspend fun createOutgoingCallSession(remoteNumber: String): CallSessionSnapshot
    suspend fun getCallSession(callId: String): CallSessionSnapshot
    suspend fun acceptCallSession(callId: String): CallSessionSnapshot
    suspend fun sendCallSessionDtmf(callId: String, digits: String)
    suspend fun rejectCallSession(callId: String): CallSessionSnapshot
    suspend fun hangupCallSession(callId: String): CallSessionSnapshot
    suspend fun listActiveCallSessions(): List<CallSessionSnapshot>
    suspend fun sendSMS(remoteNumber: String, body: String): SMSMessageSnapshot
    suspend fun listEnrolledDevices(): List<EnrolledDeviceRecord>
    suspend fun revokeEnrolledDevice(id: String)
    suspend fun enrollDevice(request: DeviceEnrollmentRequest): DeviceEnrollmentResponse
    suspend fun listPendingEvents(deviceId: String): List<PendingEventEnvelope>
    suspend fun getPendingEvent(deviceId: String, eventId: String): PendingEventEnvelope
    suspend fun ackPendingEvent(deviceId: String, eventId: String)
    suspend fun rotateAuthToken(): RotatedAuthTokenResponse
}

/**
 * Applied to both the connect and the read timeout, so a request can wait up to 15 s to connect
 * and up to 15 s on each blocking read.
 */
private const val REQUEST_TIMEOUT_MS = 15_000

internal fun openConnection(baseUrl: String, path: String): HttpURLConnection = (URL("${baseUrl.trimEnd('/')}${path.let { if (it.startsWith("/")) it else "/$it" }}").openConnection() as HttpURLConnection).apply {
    connectTimeout = REQUEST_TIMEOUT_MS
    readTimeout = REQUEST_TIMEOUT_MS
}

// Passes when no pins are configured or any server certificate's key matches one of them.
internal fun HttpURLConnection.validateTlsPins(tlsPins: List<String>) {
    // Plain HTTP connections have no certificates, so they return here without any pin check.
    if (tlsPins.isEmpty() || this !is HttpsURLConnection) {
        return
    }
    // serverCertificates throws IllegalStateException unless the connection is already
    // established, so call this after connecting. Every certificate in the chain is hashed, so a
    // pin on the leaf or on any intermediate passes.
    val certificatePins = serverCertificates.map { certificate ->
        certificate.sha256Pin()
    }
    // Pins are compared as exact strings, so configured values must use the same "sha256/<base64>"
    // form, with padding.
    if (certificatePins.none { pin -> pin in tlsPins }) {
        throw IOException("TLS pin validation failed")
    }
}

/**
 * Hashes the encoded public key rather than the whole certificate, so a reissued certificate with
 * the same key keeps its pin. NO_WRAP keeps the Base64 on one line so the string comparison can
 * match.
 */
private fun Certificate.sha256Pin(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)
    return "sha256/${Base64.encodeToString(digest, Base64.NO_WRAP)}"
}

/**
 * Prefers a non-blank "error" field from a JSON body; otherwise the body is returned as is, and a
 * blank body becomes "unauthorized". Example: {"error":"bad token"} gives "bad token", {"x":1}
 * gives {"x":1}, plain "nope" gives "nope", and "" gives "unauthorized".
 */
internal fun String.backendErrorMessage(): String {
    return runCatching { JSONObject(this).optString("error") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: this.ifBlank { "unauthorized" }
}

// URLEncoder uses form encoding, so spaces become "+" and are turned into "%20" for paths.
internal fun String.urlPathSegment(): String {
    // Example: "a b/c" becomes "a%20b%2Fc", so a slash inside an id cannot split the path.
    return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}

/**
 * getString makes every field except created_at required; a missing one throws JSONException and
 * aborts the whole mapping.
 */
internal fun JSONObject.toPendingEventEnvelope(): PendingEventEnvelope {
    return PendingEventEnvelope(
        id = getString("id"),
        eventType = getString("event_type"),
        entityId = getString("entity_id"),
        ciphertextBase64 = getString("ciphertext_b64"),
        nonceBase64 = getString("nonce_b64"),
        saltBase64 = getString("salt_b64"),
        serverPublicKeyBase64 = getString("server_public_key_b64"),
        createdAt = optString("created_at"),
    )
}

/**
 * Only id is required. Absent keys read through optString become empty strings rather than null,
 * so callers test for emptiness. mediaConnection is the only field that stays null when its object
 * is missing.
 */
internal fun JSONObject.toCallSessionSnapshot(): CallSessionSnapshot {
    return CallSessionSnapshot(
        id = getString("id"),
        direction = optString("direction"),
        remoteNumber = optString("remote_number"),
        remoteDisplayName = optString("remote_display_name"),
        localNumber = optString("local_number"),
        dongleName = optString("dongle_name"),
        voiceBackendMode = optString("voice_backend_mode"),
        state = optString("state"),
        endReason = optString("end_reason"),
        createdAt = optString("created_at"),
        acceptedAt = optString("accepted_at"),
        mediaConnectedAt = optString("media_connected_at"),
        endedAt = optString("ended_at"),
        updatedAt = optString("updated_at"),
        legacyDirection = optString("legacy_direction"),
        legacyState = optString("legacy_state"),
        legacyActiveLeg = optString("legacy_active_leg"),
        callerNumber = optString("caller_number"),
        callerDisplayName = optString("caller_display_name"),
        calledNumber = optString("called_number"),
        mediaConnection = optJSONObject("media_connection")?.toMediaConnectionSet(),
    )
}

/**
 * A missing primary gives null and a missing alternatives array gives an empty list. Every array
 * element must be an object, or getJSONObject throws.
 */
private fun JSONObject.toMediaConnectionSet(): MediaConnectionSet {
    return MediaConnectionSet(
        primary = optJSONObject("primary")?.toMediaConnectionDescriptor(),
        alternatives = optJSONArray("alternatives")?.let { alternatives ->
            List(alternatives.length()) { index ->
                alternatives.getJSONObject(index).toMediaConnectionDescriptor()
            }
        }.orEmpty(),
    )
}

/**
 * Absent numeric fields default to 0, so a sampleRateHz or priority of 0 cannot be told apart from
 * a missing one.
 */
private fun JSONObject.toMediaConnectionDescriptor(): MediaConnectionDescriptor {
    return MediaConnectionDescriptor(
        transportKind = optString("transport_kind"),
        endpointUrl = optString("endpoint_url"),
        authorizationToken = optString("authorization_token"),
        audioCodec = optString("audio_codec"),
        sampleRateHz = optInt("sample_rate_hz"),
        frameDurationMs = optInt("frame_duration_ms"),
        priority = optInt("priority"),
        rttBudgetMs = optInt("rtt_budget_ms"),
        lossBudgetPct = optInt("loss_budget_pct"),
        reconnectToken = optString("reconnect_token"),
    )
}

/**
 * Every field here is optional, id included, so {} maps to a snapshot of empty strings.
 */
internal fun JSONObject.toSMSMessageSnapshot(): SMSMessageSnapshot {
    return SMSMessageSnapshot(
        id = optString("id"),
        direction = optString("direction"),
        remoteNumber = optString("remote_number"),
        dongleName = optString("dongle_name"),
        body = optString("body"),
        status = optString("status"),
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at"),
    )
}

/**
 * functional_level is checked with has() so that an absent level stays null instead of 0, and a
 * blank functional_state becomes null. The other numbers default to 0 and the flags to false.
 */
internal fun JSONObject.toModemStatusResponse(): ModemStatusResponse {
    return ModemStatusResponse(
        dongleName = optString("dongle_name"),
        status = optString("status"),
        functionalLevel = if (has("functional_level")) optInt("functional_level") else null,
        functionalState = optString("functional_state").takeIf { it.isNotBlank() },
        providerName = optString("provider_name"),
        subscriberNumber = optString("subscriber_number"),
        registrationStatus = optString("registration_status"),
        mode = optString("mode"),
        submode = optString("submode"),
        voiceCapable = optBoolean("voice_capable"),
        smsCapable = optBoolean("sms_capable"),
        rssi = optInt("rssi"),
        rssiDbm = optInt("rssi_dbm"),
        rssiDisplay = optString("rssi_display"),
        packetDataAttached = optBoolean("packet_data_attached"),
    )
}

/**
 * Absent minutes default to 0, which reads the same as midnight; for example, 480 and 1020
 * describe a window from 08:00 to 17:00.
 */
internal fun JSONObject.toModemScheduleResponse(): ModemScheduleResponse {
    return ModemScheduleResponse(
        enabled = optBoolean("enabled"),
        timezone = optString("timezone"),
        startMinuteOfDay = optInt("start_minute_of_day"),
        endMinuteOfDay = optInt("end_minute_of_day"),
        updatedAt = optString("updated_at"),
        windowActive = optBoolean("window_active"),
    )
}

/**
 * Blank or missing descriptive strings become null, while the two flags default to false and
 * exit_route to an empty string.
 */
internal fun JSONObject.toWANStatusResponse(): WANStatusResponse {
    return WANStatusResponse(
        exitRoute = optString("exit_route"),
        huaweiPresent = optBoolean("huawei_present"),
        huaweiInterfaceUp = optBoolean("huawei_interface_up"),
        huaweiModel = optString("huawei_model").takeIf { it.isNotBlank() },
        huaweiCarrier = optString("huawei_carrier").takeIf { it.isNotBlank() },
        huaweiNetworkType = optString("huawei_network_type").takeIf { it.isNotBlank() },
        huaweiSignal = optString("huawei_signal").takeIf { it.isNotBlank() },
        huaweiConnectionStatus = optString("huawei_connection_status").takeIf { it.isNotBlank() },
    )
}

/**
 * A record without an id still maps, with an empty id. pushMode stays the raw string, which
 * fromWireValue can turn into an enum.
 */
internal fun JSONObject.toEnrolledDeviceRecord(): EnrolledDeviceRecord {
    return EnrolledDeviceRecord(
        id = optString("id"),
        deviceName = optString("device_name"),
        platform = optString("platform"),
        createdAt = optString("created_at"),
        updatedAt = optString("updated_at"),
        lastSeenAt = optString("last_seen_at"),
        hasVoipToken = optBoolean("has_voip_token"),
        hasAlertToken = optBoolean("has_alert_token"),
        pushMode = optString("push_mode"),
        current = optBoolean("current"),
    )
}

val AndroidPushMode.wireValue: String
    get() {
        // An exhaustive when, so adding an enum constant will not compile until it gets a wire
        // string here.
        return when (this) {
            AndroidPushMode.Fcm -> "fcm"
            AndroidPushMode.Polling -> "polling"
            AndroidPushMode.PersistentChannel -> "persistent_channel"
        }
    }

// Unknown values fall back to polling.
fun AndroidPushMode.Companion.fromWireValue(value: String): AndroidPushMode {
    // Trimming and lowercasing accept " FCM " as Fcm, and every wireValue maps back to the mode it
    // came from.
    return when (value.trim().lowercase()) {
        "fcm" -> AndroidPushMode.Fcm
        "persistent_channel" -> AndroidPushMode.PersistentChannel
        else -> AndroidPushMode.Polling
    }
}
