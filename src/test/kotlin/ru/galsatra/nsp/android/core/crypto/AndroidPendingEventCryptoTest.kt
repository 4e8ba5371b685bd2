package ru.galsatra.nsp.android.core.crypto

import android.util.Base64
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.galsatra.nsp.android.AndroidEnrollmentRepository
import ru.galsatra.nsp.android.EnrollmentState
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore
import ru.galsatra.nsp.stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class AndroidPendingEventCryptoTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun opensAnEventSealedForTheEnrolledDeviceKeyAndRejectsATamperedOne() = runBlocking<Unit> {
        val context = RuntimeEnvironment.getApplication()
        // The crypto instance passed here supplies the event public key sent at enrollment, so the
        // event is sealed for the key kept on this device.
        val enrolled = AndroidEnrollmentRepository(AndroidDeviceConfigStore(context), AndroidPendingEventCrypto(), SettingsPreferencesStore(context))
            .enroll(EnrollmentState(backendBaseUrl = stub.baseUrl, enrollmentToken = stub.kitPassword))
        stub.deliverIncomingSms("+79161234567", "Привет")
        // single() fails unless exactly one event is pending; that holds because only this device
        // is enrolled and one SMS was delivered.
        val event = HttpBackendClient(stub.baseUrl, enrolled.authToken).listPendingEvents(enrolled.deviceId).single()
        val envelope = EncryptedPendingEventEnvelope(
            event.id, event.ciphertextBase64, event.nonceBase64, event.saltBase64, event.serverPublicKeyBase64,
        )
        // A fresh instance, as PendingEventSyncer makes its own: the device key is the stored one.
        val crypto = AndroidPendingEventCrypto()
        val sms = JSONObject(String(crypto.decryptPendingEvent(envelope), Charsets.UTF_8)).getJSONObject("sms")
        assertEquals("Привет", sms.getString("body"))
        assertEquals("+79161234567", sms.getString("remote_number"))

        // Flipping the low bit of the first byte keeps the length and Base64 valid, so any
        // rejection must come from decryption itself and not from parsing.
        val tampered = Base64.decode(event.ciphertextBase64, Base64.NO_WRAP).also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(GeneralSecurityException::class.java) {
            crypto.decryptPendingEvent(envelope.copy(ciphertextBase64 = Base64.encodeToString(tampered, Base64.NO_WRAP)))
        }
    }
}
