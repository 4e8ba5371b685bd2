package ru.galsatra.nsp.android.core.network

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpBackendClientTest {
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            requests += "${exchange.requestMethod} $path ${exchange.requestHeaders.getFirst("Authorization")}"
            val (status, body) = when (path) {
                "/api/v1/modem-status" -> 200 to """{"dongle_name":"dongle0","status":"Free","rssi_dbm":-71,"voice_capable":true}"""
                "/api/v1/enrolled-devices" -> 200 to """[{"id":"d1","device_name":"Pixel","current":true},{"id":"d 2"}]"""
                "/api/v1/enrolled-devices/d%202/revoke" -> 200 to "{}"
                "/api/v1/enrolled-devices/current/rotate-auth" -> 200 to """{"device_auth_token":"t2","rotated_at":"now"}"""
                "/api/v1/wan-status" -> 401 to """{"error":"device revoked"}"""
                else -> 500 to "boom"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = HttpBackendClient("http://127.0.0.1:${server.address.port}/", "tok")

    @After
    fun stop() = server.stop(0)

    @Test
    fun readsModemStatusWithTheBearerToken() = runBlocking {
        val status = client.getModemStatus()
        assertEquals("dongle0", status.dongleName)
        assertEquals(-71, status.rssiDbm)
        assertTrue(status.voiceCapable)
        assertEquals(listOf("GET /api/v1/modem-status Bearer tok"), requests)
    }

    @Test
    fun managesEnrolledDevices() = runBlocking {
        val devices = client.listEnrolledDevices()
        assertEquals(listOf("d1", "d 2"), devices.map { it.id })
        assertTrue(devices[0].current)
        client.revokeEnrolledDevice("d 2")
        assertEquals("t2", client.rotateAuthToken().authToken)
        assertEquals("POST /api/v1/enrolled-devices/d%202/revoke Bearer tok", requests[1])
    }

    @Test
    fun mapsErrorStatuses() = runBlocking {
        try {
            client.getModemSchedule()
            fail()
        } catch (error: IOException) {
            assertEquals("HTTP 500: boom", error.message)
        }
        try {
            client.getWanStatus()
            fail()
        } catch (error: BackendUnauthorizedException) {
            assertTrue(error.message!!.endsWith(": device revoked"))
        }
    }
}
