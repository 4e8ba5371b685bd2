package ru.galsatra.nsp.android.core.network

import java.io.IOException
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
        val status = HttpBackendClient(stub.baseUrl, enroll("Pixel").authToken).getModemStatus()
        assertEquals("dongle0", status.dongleName)
        assertTrue(status.voiceCapable)
        assertUnauthorized { HttpBackendClient(stub.baseUrl, "wrong").getModemStatus() }
    }

    @Test
    fun managesEnrolledDevices() = runBlocking {
        val first = enroll("Pixel")
        val second = enroll("Galaxy")
        val client = HttpBackendClient(stub.baseUrl, first.authToken)
        val devices = client.listEnrolledDevices()
        assertEquals(listOf("Pixel", "Galaxy"), devices.map { it.deviceName })
        assertEquals(listOf(true, false), devices.map { it.current })

        client.revokeEnrolledDevice(second.deviceId)
        assertEquals(listOf(first.deviceId), client.listEnrolledDevices().map { it.id })
        assertUnauthorized { HttpBackendClient(stub.baseUrl, second.authToken).getWanStatus() }

        val rotated = client.rotateAuthToken().authToken
        assertNotEquals(first.authToken, rotated)
        HttpBackendClient(stub.baseUrl, rotated).getWanStatus()
        assertUnauthorized { client.getWanStatus() }
    }

    @Test
    fun mapsErrorStatuses() = runBlocking {
        try {
            HttpBackendClient(stub.baseUrl, enroll("Pixel").authToken).getCallSession("gone")
            fail()
        } catch (error: IOException) {
            assertEquals("HTTP 404: {\"error\":\"sql: no rows in result set\"}", error.message)
        }
        try {
            enroll("Pixel", kitPassword = "wrong")
            fail()
        } catch (error: BackendUnauthorizedException) {
            assertTrue(error.message!!.endsWith(": invalid enrollment token"))
        }
    }
}
