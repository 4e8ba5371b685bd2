/*
 * A stand-in for the NSP kit's backend (the server that drives the kit's GSM modem), for tests and
 * manual runs on this machine. HTTPS on loopback with the self-signed certificate the build makes
 * (target/backend-stub/keystore.p12; the tests trust target/backend-stub/truststore.p12). State is
 * kept in memory and every answer is made from the requests received.
 *
 * In a test:  val stub = BackendStub().start() ... stub.stop()
 *   stub.baseUrl ("https://localhost:<port>"), stub.kitPassword (the enrollment bearer).
 *   Admin: ringIncomingCall(number, name), deliverIncomingSms(number, body),
 *   recordMissedCall(number, name), endCallFromFarSide(callId), updateManifestOverrides (fields put
 *   over those of latest.json, for a manifest that misstates the APK).
 *   State: devices, sessions, session(id), sentSms, ackedEvents, modemEnabled, modemRestarts,
 *   modemSchedule, wanEnabled, wanRestarts; StubDevice.pendingEvents, StubCallSession.dtmfDigits.
 * Standalone: see README ("Backend stand-in"); admin over HTTP (no auth), JSON bodies:
 *   POST /admin/incoming-call {remote_number, display_name}, /admin/incoming-sms {remote_number, body},
 *   /admin/missed-call {remote_number, display_name}, /admin/calls/{id}/end.
 * App endpoints: those of HttpBackendClient, KitBootstrapResolver (/.well-known/nsp/resolve takes
 * the kit password as token), the media relay (POST /media/{callId}, Bearer the session's
 * authorization_token) and /downloads/android/latest.json|latest.apk|latest.apk.sha256 (when an
 * APK is given). An outgoing call goes dialing -> active after answerDelayMs; an incoming call
 * ended from the far side before it was accepted becomes an incoming_call_missed event.
 */
package ru.galsatra.nsp.stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    val kitPassword: String = "nsp-kit-password",
    val answerDelayMs: Long = 300,
    private val port: Int = 0,
    private val apk: File? = null,
    private val apkVersionCode: Long = 0,
    private val apkVersionName: String = "",
    keyStoreFile: File = File("target/backend-stub/keystore.p12"),
) {
    private val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, STORE_PASSWORD) } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "backend-stub-timer").apply { isDaemon = true } }
    private val fingerprint = MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate(KEY_ALIAS).encoded)
        .joinToString(":") { "%02X".format(it) }
    private var lastId = 0
    private val deviceList = mutableListOf<StubDevice>()
    private val sessionMap = linkedMapOf<String, StubCallSession>()
    private val sentSmsList = mutableListOf<StubSms>()
    private val ackedEventList = mutableListOf<StubEvent>()

    lateinit var baseUrl: String
        private set
    val devices: List<StubDevice> get() = synchronized(this) { deviceList.toList() }
    val sessions: List<StubCallSession> get() = synchronized(this) { sessionMap.values.toList() }
    val sentSms: List<StubSms> get() = synchronized(this) { sentSmsList.toList() }
    val ackedEvents: List<StubEvent> get() = synchronized(this) { ackedEventList.toList() }
    var modemEnabled = true
        private set
    var modemRestarts = 0
        private set
    var modemSchedule = StubModemSchedule()
        private set
    var wanEnabled = true
        private set
    var wanRestarts = 0
        private set

    @Volatile
    var updateManifestOverrides: Map<String, Any> = emptyMap()

    fun session(id: String): StubCallSession? = synchronized(this) { sessionMap[id] }

    fun start(): BackendStub {
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, STORE_PASSWORD) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/", ::handle)
        server.start()
        baseUrl = "https://localhost:${server.address.port}"
        return this
    }

    fun stop() {
        server.stop(0)
        timer.shutdownNow()
    }

    @Synchronized
    fun ringIncomingCall(remoteNumber: String, displayName: String = ""): StubCallSession =
        StubCallSession(nextId("call"), "incoming", remoteNumber, displayName).also { sessionMap[it.id] = it }

    @Synchronized
    fun deliverIncomingSms(remoteNumber: String, body: String): StubSms =
        StubSms(nextId("sms"), "incoming", remoteNumber, body).also { queueEvent("incoming_sms", it.id, JSONObject().put("sms", it.toJson())) }

    @Synchronized
    fun recordMissedCall(remoteNumber: String, displayName: String = ""): StubCallSession =
        endCallFromFarSide(ringIncomingCall(remoteNumber, displayName).id)!!

    /** Null when no such call; an incoming call not yet accepted becomes a missed call. */
    @Synchronized
    fun endCallFromFarSide(callId: String): StubCallSession? = sessionMap[callId]?.also { session ->
        if (session.isEnded) return@also
        val missed = session.direction == "incoming" && session.acceptedAt.isEmpty()
        session.moveTo("ended", if (missed) "missed" else "remote_hangup")
        if (missed) queueEvent("incoming_call_missed", session.id, JSONObject().put("call", sessionJson(session)))
    }

    private fun nextId(prefix: String) = "$prefix-${++lastId}"

    private fun sessionJson(session: StubCallSession) = session.toJson("$baseUrl/media/${session.id}")

    private fun queueEvent(type: String, entityId: String, payload: JSONObject) {
        for (device in deviceList.filter { !it.revoked }) {
            val id = nextId("evt")
            device.pendingEvents += StubEvent(id, type, entityId, sealEvent(device.eventPublicKey, id, payload.toString()))
        }
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private fun reply(value: Any, status: Int = 200) = Reply(status, value.toString().toByteArray())

    private fun fail(status: Int, message: String) = reply(JSONObject().put("error", message), status)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val text = exchange.requestBody.bufferedReader().readText()
            val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            synchronized(this) {
                route("${exchange.requestMethod} ${exchange.requestURI.path}", bearer, if (text.isBlank()) JSONObject() else JSONObject(text))
            }
        } catch (error: Exception) {
            fail(400, error.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(request: String, bearer: String, body: JSONObject): Reply {
        fun on(pattern: String) = Regex(pattern).matchEntire(request)?.groupValues?.drop(1)
        on("POST /\\.well-known/nsp/resolve")?.let {
            val token = body.optString("token", body.optString("password"))
            return if (token == kitPassword) reply(JSONObject().put("backend_url", baseUrl).put("enrollment_secret", kitPassword))
            else fail(401, "unknown kit")
        }
        on("GET /downloads/android/latest(\\.json|\\.apk|\\.apk\\.sha256)")?.let { (file) -> return download(file) }
        on("POST /admin/incoming-call")?.let {
            return reply(sessionJson(ringIncomingCall(body.getString("remote_number"), body.optString("display_name"))))
        }
        on("POST /admin/incoming-sms")?.let { return reply(deliverIncomingSms(body.getString("remote_number"), body.getString("body")).toJson()) }
        on("POST /admin/missed-call")?.let {
            return reply(sessionJson(recordMissedCall(body.getString("remote_number"), body.optString("display_name"))))
        }
        on("POST /admin/calls/([^/]+)/end")?.let { (id) -> return endCallFromFarSide(id)?.let { reply(sessionJson(it)) } ?: noRows() }
        on("POST /media/([^/]+)")?.let { (id) -> return media(sessionMap[id] ?: return noRows(), bearer, body) }
        on("POST /api/v1/devices")?.let { return enroll(bearer, body) }
        val device = deviceList.find { it.token == bearer && !it.revoked } ?: return fail(401, "device not authorized")
        device.lastSeenAt = now()
        on("GET /api/v1/devices/([^/]+)/events")?.let { (deviceId) ->
            if (deviceId != device.id) return fail(403, "not this device's events")
            return reply(JSONArray(device.pendingEvents.map { it.toJson() }))
        }
        on("(GET|POST) /api/v1/devices/([^/]+)/events/([^/]+)")?.let { (method, deviceId, eventId) ->
            if (deviceId != device.id) return fail(403, "not this device's events")
            val event = device.pendingEvents.find { it.id == eventId } ?: return noRows()
            if (method == "GET") return reply(event.toJson())
            device.pendingEvents -= event
            ackedEventList += event
            return reply(JSONObject())
        }
        on("GET /api/v1/modem-status")?.let { return reply(modemStatus()) }
        on("POST /api/v1/(modem|wan)/control")?.let { (target) ->
            val action = body.optString("action")
            if (action !in setOf("enable", "disable", "restart")) return fail(400, "unknown action: $action")
            val enabled = action != "disable"
            val restarts = if (action == "restart") 1 else 0
            if (target == "wan") {
                wanEnabled = enabled
                wanRestarts += restarts
                return reply(JSONObject().put("action", action).put("interface", WAN_INTERFACE).put("state", if (enabled) "up" else "down"))
            }
            modemEnabled = enabled
            modemRestarts += restarts
            return reply(JSONObject().put("action", action).put("dongle_name", DONGLE_NAME).put("state", if (enabled) "enabled" else "disabled"))
        }
        on("GET /api/v1/modem/schedule")?.let { return reply(modemSchedule.toJson()) }
        on("POST /api/v1/modem/schedule")?.let {
            val schedule = StubModemSchedule(
                body.getBoolean("enabled"), ZoneId.of(body.getString("timezone")).id,
                body.getInt("start_minute_of_day"), body.getInt("end_minute_of_day"), now(),
            )
            if (schedule.startMinuteOfDay !in 0 until 1440 || schedule.endMinuteOfDay !in 0 until 1440) return fail(400, "minute of day out of range")
            modemSchedule = schedule
            return reply(schedule.toJson())
        }
        on("GET /api/v1/wan-status")?.let { return reply(wanStatus()) }
        on("GET /api/v1/enrolled-devices")?.let { return reply(JSONArray(deviceList.filter { !it.revoked }.map { it.toJson(it == device) })) }
        on("POST /api/v1/enrolled-devices/current/rotate-auth")?.let {
            device.token = UUID.randomUUID().toString()
            return reply(JSONObject().put("device_auth_token", device.token).put("rotated_at", now()))
        }
        on("POST /api/v1/enrolled-devices/([^/]+)/revoke")?.let { (id) ->
            val revoked = deviceList.find { it.id == id && !it.revoked } ?: return noRows()
            revoked.revoked = true
            return reply(JSONObject())
        }
        on("POST /api/v1/sms")?.let {
            val number = body.optString("remote_number").takeIf { it.isNotBlank() } ?: return fail(400, "remote_number required")
            return reply(StubSms(nextId("sms"), "outgoing", number, body.optString("body")).also { sentSmsList += it }.toJson())
        }
        on("GET /api/v2/call-sessions/active")?.let { return reply(JSONArray(sessionMap.values.filter { !it.isEnded }.map(::sessionJson))) }
        on("POST /api/v2/call-sessions/outgoing")?.let {
            val number = body.optString("remote_number").takeIf { it.isNotBlank() } ?: return fail(400, "remote_number required")
            val session = StubCallSession(nextId("call"), "outgoing", number, "").also { sessionMap[it.id] = it }
            timer.schedule(Runnable { synchronized(this) { if (session.state == "dialing") session.moveTo("active") } }, answerDelayMs, TimeUnit.MILLISECONDS)
            return reply(sessionJson(session))
        }
        on("GET /api/v2/call-sessions/([^/]+)")?.let { (id) -> return sessionMap[id]?.let { reply(sessionJson(it)) } ?: noRows() }
        on("POST /api/v2/call-sessions/([^/]+)/(accept|reject|hangup|dtmf)")?.let { (id, action) ->
            val session = sessionMap[id] ?: return noRows()
            val ringing = session.direction == "incoming" && session.state == "ringing"
            when (action) {
                "accept" -> if (ringing) session.moveTo("active") else return fail(409, "call is not ringing")
                "reject" -> if (ringing) session.moveTo("rejected", "local_reject") else return fail(409, "call is not ringing")
                "hangup" -> if (!session.isEnded) session.moveTo("ended", "local_hangup")
                "dtmf" -> if (session.state == "active") session.dtmfDigits += body.getString("digits") else return fail(409, "call is not active")
            }
            return reply(sessionJson(session))
        }
        return fail(404, "not found")
    }

    /** A record that is not there: the kit's backend answers with its database's words. */
    private fun noRows() = fail(404, "sql: no rows in result set")

    private fun enroll(bearer: String, body: JSONObject): Reply {
        runCatching { devicePublicKey(body.optString("event_public_key")) }.getOrNull() ?: return fail(400, "event_public_key is not an EC public key")
        val device = deviceList.find { it.token == bearer && !it.revoked }?.apply { enrollment = body; updatedAt = now() }
            ?: if (bearer == kitPassword) StubDevice(nextId("dev"), UUID.randomUUID().toString(), body).also { deviceList += it }
            else return fail(401, "invalid enrollment token")
        return reply(JSONObject().put("id", device.id).put("device_name", body.optString("device_name"))
            .put("platform", body.optString("platform")).put("push_mode", body.optString("push_mode"))
            .put("device_auth_token", device.token))
    }

    private fun media(session: StubCallSession, bearer: String, body: JSONObject): Reply {
        if (bearer != session.mediaToken) return fail(401, "bad media token")
        if (session.isEnded) return fail(409, "call has ended")
        if (body.optString("type") != "offer") return fail(400, "expected an offer")
        val answer = answerSdp(body.getString("sdp"), fingerprint) ?: return fail(400, "offer has no audio")
        session.mediaOfferSdp = body.getString("sdp")
        session.mediaConnectedAt = now()
        return reply(JSONObject().put("type", "answer").put("sdp", answer))
    }

    private fun modemStatus(): JSONObject {
        val rssi = if (modemEnabled) 20 else 0
        return JSONObject().put("dongle_name", DONGLE_NAME).put("status", if (modemEnabled) "Free" else "Disabled")
            .put("functional_level", if (modemEnabled) 1 else 0)
            .put("functional_state", if (modemEnabled) "Full functionality" else "Minimum functionality")
            .put("provider_name", if (modemEnabled) "NSP stand-in" else "")
            .put("registration_status", if (modemEnabled) "Registered, home network" else "Not registered")
            .put("mode", if (modemEnabled) "LTE" else "No service").put("submode", "")
            .put("voice_capable", true).put("sms_capable", true).put("rssi", rssi)
            .put("rssi_dbm", if (modemEnabled) -113 + 2 * rssi else 0).put("rssi_display", "$rssi")
            .put("packet_data_attached", modemEnabled)
    }

    private fun wanStatus(): JSONObject = JSONObject().put("exit_route", if (wanEnabled) WAN_INTERFACE else "eth0")
        .put("huawei_present", true).put("huawei_interface_up", wanEnabled).put("huawei_model", "E3372")
        .put("huawei_carrier", "NSP stand-in").put("huawei_network_type", "LTE")
        .put("huawei_connection_status", if (wanEnabled) "Connected" else "Disconnected")

    private fun download(file: String): Reply {
        val bytes = apk?.readBytes() ?: return fail(404, "no APK configured")
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return when (file) {
            ".apk" -> Reply(200, bytes, "application/vnd.android.package-archive")
            ".apk.sha256" -> Reply(200, "$sha256  latest.apk\n".toByteArray(), "text/plain")
            else -> reply(JSONObject().put("version_code", apkVersionCode).put("version_name", apkVersionName)
                .put("apk_sha256", sha256).put("apk_size_bytes", bytes.size).put("download_url", "$baseUrl/downloads/android/latest.apk")
                .apply { updateManifestOverrides.forEach { (key, value) -> put(key, value) } })
        }
    }

    private companion object {
        val STORE_PASSWORD = "nsp-stub".toCharArray()
        const val KEY_ALIAS = "backend-stub"
        const val WAN_INTERFACE = "wwan0"
    }
}

/** Standalone run: -Dnsp.backend.port (default 8443), -Dnsp.backend.apk with .apkVersionCode/.apkVersionName. */
fun main() {
    val stub = BackendStub(
        port = Integer.getInteger("nsp.backend.port", 8443),
        apk = System.getProperty("nsp.backend.apk")?.let(::File),
        apkVersionCode = java.lang.Long.getLong("nsp.backend.apkVersionCode", 0),
        apkVersionName = System.getProperty("nsp.backend.apkVersionName", ""),
    ).start()
    println("NSP backend stand-in at ${stub.baseUrl}, kit password: ${stub.kitPassword}")
    Thread.currentThread().join()
}
