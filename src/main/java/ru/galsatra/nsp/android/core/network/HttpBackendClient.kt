/*
 * Implements BackendClient over HTTP with JSON bodies. Each public call builds a path, and for
 * writes a JSONObject, then passes it to postJson, getJson or getJsonArray, all of which go
 * through request. The parsed reply is then mapped to a response type by direct field reads or a
 * to...() converter. request opens the connection to baseUrl, attaches the fixed bearer token,
 * writes any body, connects, checks the TLS pins, then returns the 2xx body text or throws.
 * Constructor values never change, so every call on an instance uses the same base URL, token and
 * pins.
 */
package ru.galsatra.nsp.android.core.network

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * bearerToken authorizes every request and is also enrollDevice's fallback auth token.
 */
class HttpBackendClient(
    private val baseUrl: String,
    private val bearerToken: String,
    private val tlsPins: List<String> = emptyList()
) : BackendClient {
    override suspend fun enrollDevice(request: DeviceEnrollmentRequest): DeviceEnrollmentResponse {
        // A null id or alertToken is sent as an empty string rather than omitted, and voip_token
        // is always sent empty. The two key lists become JSON arrays in their original order.
        val body = JSONObject()
            .put("id", request.id ?: "")
            .put("device_name", request.deviceName)
            .put("platform", request.platform)
            .put("voip_token", "")
            .put("alert_token", request.alertToken ?: "")
            .put("push_mode", request.pushMode.wireValue)
            .put("silence_unknown_callers", request.silenceUnknownCallers)
            .put("contact_access_state", request.contactAccessState)
            .put("known_lookup_keys", JSONArray(request.knownLookupKeys))
            .put("blocked_lookup_keys", JSONArray(request.blockedLookupKeys))
            .put("event_public_key", request.eventPublicKey)

        val json = postJson("/api/v1/devices", body)
        // Only "id" is required, and getString throws JSONException when it is missing. The other
        // fields fall back to the request's values, and authToken falls back to this client's
        // bearerToken when the reply has no device_auth_token. A missing push_mode reaches
        // fromWireValue as "", since optString defaults to an empty string.
        return DeviceEnrollmentResponse(
            deviceId = json.getString("id"),
            deviceName = json.optString("device_name", request.deviceName),
            platform = json.optString("platform", request.platform),
            pushMode = AndroidPushMode.fromWireValue(json.optString("push_mode")),
            authToken = json.optString("device_auth_token", bearerToken)
        )
    }

    override suspend fun rotateAuthToken(): RotatedAuthTokenResponse {
        // Sends "{}" as the body. The rotated token is only returned. This instance keeps
        // authorizing with the bearerToken it was built with, so using the new token needs a new
        // client.
        val json = postJson("/api/v1/enrolled-devices/current/rotate-auth", JSONObject())
        return RotatedAuthTokenResponse(
            authToken = json.getString("device_auth_token"),
            rotatedAt = json.optString("rotated_at")
        )
    }

    override suspend fun listPendingEvents(deviceId: String): List<PendingEventEnvelope> {
        val json = getJsonArray("/api/v1/devices/$deviceId/events")
        // Builds the list in array order. getJSONObject throws JSONException if any element is not
        // an object.
        return List(json.length()) { index -> json.getJSONObject(index).toPendingEventEnvelope() }
    }

    override suspend fun getPendingEvent(deviceId: String, eventId: String): PendingEventEnvelope {
        return getJson("/api/v1/devices/$deviceId/events/$eventId").toPendingEventEnvelope()
    }

    override suspend fun ackPendingEvent(deviceId: String, eventId: String) {
        // The empty-string body still makes request set doOutput and Content-Type and write zero
        // bytes. The reply text is discarded unparsed, so any 2xx reply succeeds, even an empty
        // one.
        request("/api/v1/devices/$deviceId/events/$eventId", method = "POST", body = "")
    }

    override suspend fun getModemStatus(): ModemStatusResponse {
        return getJson("/api/v1/modem-status").toModemStatusResponse()
    }

    override suspend fun controlModem(action: ModemControlAction): ModemControlResponse {
        val body = JSONObject().put("action", action.wireValue)
        val json = postJson("/api/v1/modem/control", body)
        // optString yields "" for any missing field, so these response fields never hold null.
        return ModemControlResponse(
            action = json.optString("action"),
            dongleName = json.optString("dongle_name"),
            state = json.optString("state")
        )
    }

    override suspend fun getModemSchedule(): ModemScheduleResponse {
        return getJson("/api/v1/modem/schedule").toModemScheduleResponse()
    }

    override suspend fun updateModemSchedule(schedule: ModemScheduleRequest): ModemScheduleResponse {
        val body = JSONObject()
            .put("enabled", schedule.enabled)
            .put("timezone", schedule.timezone)
            .put("start_minute_of_day", schedule.startMinuteOfDay)
            .put("end_minute_of_day", schedule.endMinuteOfDay)
        return postJson("/api/v1/modem/schedule", body).toModemScheduleResponse()
    }

    override suspend fun getWanStatus(): WANStatusResponse {
        return getJson("/api/v1/wan-status").toWANStatusResponse()
    }

    override suspend fun controlWan(action: WanControlAction): WANControlResponse {
        val body = JSONObject().put("action", action.wireValue)
        val json = postJson("/api/v1/wan/control", body)
        return WANControlResponse(
            action = json.optString("action"),
            interfaceName = json.optString("interface"),
            state = json.optString("state")
        )
    }

    override suspend fun listEnrolledDevices(): List<EnrolledDeviceRecord> {
        val json = getJsonArray("/api/v1/enrolled-devices")
        return List(json.length()) { index -> json.getJSONObject(index).toEnrolledDeviceRecord() }
    }

    override suspend fun revokeEnrolledDevice(id: String) {
        request("/api/v1/enrolled-devices/${id.urlPathSegment()}/revoke", method = "POST", body = "")
    }

    override suspend fun listActiveCallSessions(): List<CallSessionSnapshot> {
        val json = getJsonArray("/api/v2/call-sessions/active")
        return List(json.length()) { index -> json.getJSONObject(index).toCallSessionSnapshot() }
    }

    override suspend fun getCallSession(callId: String): CallSessionSnapshot {
        return getJson("/api/v2/call-sessions/${callId.urlPathSegment()}").toCallSessionSnapshot()
    }

    override suspend fun createOutgoingCallSession(remoteNumber: String): CallSessionSnapshot {
        val body = JSONObject().put("remote_number", remoteNumber)
        return postJson("/api/v2/call-sessions/outgoing", body).toCallSessionSnapshot()
    }

    override suspend fun acceptCallSession(callId: String): CallSessionSnapshot {
        return callSessionAction(callId, "accept")
    }

    override suspend fun rejectCallSession(callId: String): CallSessionSnapshot {
        return callSessionAction(callId, "reject")
    }

    override suspend fun hangupCallSession(callId: String): CallSessionSnapshot {
        return callSessionAction(callId, "hangup")
    }

    override suspend fun sendCallSessionDtmf(callId: String, digits: String) {
        // Unlike ackPendingEvent, this goes through postJson. A 2xx reply must therefore still
        // parse as a JSON object, or JSONException is thrown, even though the result is dropped.
        postJson(
            "/api/v2/call-sessions/${callId.urlPathSegment()}/dtmf",
            JSONObject().put("digits", digits)
        )
    }

    override suspend fun sendSMS(remoteNumber: String, body: String): SMSMessageSnapshot {
        val requestBody = JSONObject()
            .put("remote_number", remoteNumber)
            .put("body", body)
        return postJson("/api/v1/sms", requestBody).toSMSMessageSnapshot()
    }

    private fun callSessionAction(callId: String, action: String): CallSessionSnapshot {
        // action goes into the path as-is. The three callers pass only "accept", "reject" or
        // "hangup".
        return postJson("/api/v2/call-sessions/${callId.urlPathSegment()}/$action", JSONObject())
            .toCallSessionSnapshot()
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        // An empty 2xx body makes the JSONObject constructor throw JSONException.
        return JSONObject(request(path = path, method = "POST", body = body.toString()))
    }

    private fun getJson(path: String): JSONObject {
        return JSONObject(request(path = path, method = "GET", body = null))
    }

    private fun getJsonArray(path: String): JSONArray {
        return JSONArray(request(path = path, method = "GET", body = null))
    }

    private fun request(path: String, method: String, body: String?): String {
        val connection = openConnection(baseUrl, path)
        connection.requestMethod = method
        connection.doOutput = body != null
        connection.setRequestProperty("Authorization", "Bearer $bearerToken")
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json")
            // Opening the output stream already connects, so for POSTs the connect() below is
            // ignored.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // A GET has not connected yet, and the pins are read from the handshake.
        connection.connect()
        // This runs before responseCode is read, so any exception it raises leaves the response
        // unread.
        connection.validateTlsPins(tlsPins)

        val status = connection.responseCode
        return if (status in 200..299) {
            // A null input stream yields "", which the JSON helpers then fail to parse.
            connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } else {
            val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A 401 raises BackendUnauthorizedException instead of IOException, with
            // "unauthorized" when the error body is blank. For example, a 403 with body "denied"
            // becomes IOException("HTTP 403: denied").
            if (status == 401) {
                throw BackendUnauthorizedException(errorText.ifBlank { "unauthorized" })
            }
            throw IOException("HTTP $status: $errorText")
        }
    }
}
