package ru.galsatra.nsp.android.core.network

import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class HttpBackendClientTest {
    private val stub = BackendStub().start()
    private val eventKey = AndroidPendingEventCrypto().ensureDeviceKey().publicKeyBase64

    @After
    fun stop() = stub.stop()

    private fun enroll(name: String, kitPassword: String = stub.kitPassword) = runBlocking {
        HttpBackendClient(stub.baseUrl, kitPassword).enrollDevice(
            DeviceEnrollmentRequest(id = null, deviceName = name, alertToken = null, pushMode = AndroidPushMode.Polling, eventPublicKey = eventKey),
        )
    }

    private fun assertUnauthorized(call: suspend () -> Unit) = runBlocking {
        try {
            call()
            fail()
        } catch (error: BackendUnauthorizedException) {
            assertTrue(error.message!!.endsWith(": device not authorized"))
        }
    }

    @Test
    fun readsModemStatusWithTheDeviceToken() = runBlocking {
        val token = enroll("Pixel").authToken
        val status = HttpBackendClient(stub.baseUrl, token).getModemStatus()
        assertEquals("dongle0", status.dongleName)
        assertTrue(status.voiceCapable)
        assertUnauthorized { HttpBackendClient(stub.baseUrl, "wrong").getModemStatus() }

        // Pinned to the stand-in's key, the client reads it; pinned to another key, it refuses.
        val key = (URL(stub.baseUrl).openConnection() as HttpsURLConnection).run { connect(); serverCertificates.first().publicKey.encoded }
        // Pin format: "sha256/" followed by the Base64 SHA-256 digest of that encoded key.
        val pin = "sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key))
        assertEquals("dongle0", HttpBackendClient(stub.baseUrl, token, listOf(pin)).getModemStatus().dongleName)
        try {
            // A pin of the right length that matches no key must make the call fail with an
            // IOException carrying exactly this message.
            HttpBackendClient(stub.baseUrl, token, listOf("sha256/" + Base64.getEncoder().encodeToString(ByteArray(32)))).getModemStatus()
            fail()
        } catch (error: IOException) {
            assertEquals("TLS pin validation failed", error.message)
        }
    }

    @Test
    fun managesEnrolledDevices() = runBlocking {
        val first = enroll("Pixel")
        val second = enroll("Galaxy")
        val client = HttpBackendClient(stub.baseUrl, first.authToken)
        val devices = client.listEnrolledDevices()
        assertEquals(listOf("Pixel", "Galaxy"), devices.map { it.deviceName })
        // current is true only for the device whose token made the request, here the first; the
        // list keeps enrollment order.
        assertEquals(listOf(true, false), devices.map { it.current })

        client.revokeEnrolledDevice(second.deviceId)
        assertEquals(listOf(first.deviceId), client.listEnrolledDevices().map { it.id })
        // Once revoked, a device's token is refused with 401 on every device endpoint.
        assertUnauthorized { HttpBackendClient(stub.baseUrl, second.authToken).getWanStatus() }

        val rotated = client.rotateAuthToken().authToken
        assertNotEquals(first.authToken, rotated)
        HttpBackendClient(stub.baseUrl, rotated).getWanStatus()
        // Rotation replaces the token in place, so the client built with the old token is now
        // refused.
        assertUnauthorized { client.getWanStatus() }
    }

    @Test
    fun mapsErrorStatuses() = runBlocking {
        try {
            HttpBackendClient(stub.baseUrl, enroll("Pixel").authToken).getCallSession("gone")
            fail()
        } catch (error: IOException) {
            // An unknown call id gives 404, and the client puts the response body verbatim after
            // "HTTP 404: ".
            assertEquals("HTTP 404: {\"error\":\"sql: no rows in result set\"}", error.message)
        }
        try {
            // A bearer that is neither the kit password nor a current device token is refused at
            // enrollment with 401.
            enroll("Pixel", kitPassword = "wrong")
            fail()
        } catch (error: BackendUnauthorizedException) {
            assertTrue(error.message!!.endsWith(": invalid enrollment token"))
        }
    }
}
