/*
 * Runs the call runtime and the WebRTC relay engine against a BackendStub. An accepted call must
 * join the relay, offer Opus audio with fixed parameters, and report audio quality until it is
 * hung up. The engine must refuse descriptors whose transport or endpoint it does not handle. Both
 * tests enroll or build their input directly, with no UI.
 */
package ru.galsatra.nsp.android

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.network.MediaConnectionDescriptor
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore
import ru.galsatra.nsp.stub.backend.BackendStub

// The engine runs its SDP steps on Dispatchers.Main: the main looper runs on its own thread, as on a device.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@RunWith(RobolectricTestRunner::class)
class NspCallRuntimeTest {
    private val stub = BackendStub().start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stub.stop()

    @Test
    fun acceptedCallJoinsTheRelayAndReportsAudioQuality() = runBlocking<Unit> {
        // Enrolls straight through the repository, so no UI runs.
        AndroidEnrollmentRepository(AndroidDeviceConfigStore(context), AndroidPendingEventCrypto(), SettingsPreferencesStore(context))
            .enroll(EnrollmentState(backendBaseUrl = stub.baseUrl, enrollmentToken = stub.kitPassword))
        val callId = stub.ringIncomingCall("+79161234567").id

        val session = NspCallRuntime.acceptIncomingCall(context, callId)
        assertEquals("active", session.state)
        assertTrue(session.mediaConnectedAt.isNotEmpty())
        val offer = stub.session(callId)!!.mediaOfferSdp
        // The SDP doubles as the failure message, so a mismatch prints the whole offer.
        assertTrue(offer, "useinbandfec=1;usedtx=1;maxaveragebitrate=16000;stereo=0;sprop-stereo=0" in offer)
        assertTrue(offer, "a=ptime:20\r\na=maxptime:40\r\n" in offer)

        // The first snapshot only sets the counter baseline. Delays come from the second snapshot
        // on, taken 100 ms of audio later.
        NspCallRuntime.audioQualitySnapshot(callId)
        Thread.sleep(100)
        val quality = NspCallRuntime.audioQualitySnapshot(callId)!!
        assertTrue(quality.inboundAudioProgressed)
        assertTrue(quality.jitterBufferDelayMs!! > 0)

        assertEquals("ended", NspCallRuntime.hangupCall(context, callId).state)
        // After hangup the call has no quality snapshot.
        assertNull(NspCallRuntime.audioQualitySnapshot(callId))
    }

    @Test
    fun refusesOtherTransportsAndPlainHttpEndpoints() {
        val engine = AndroidWebRtcRelayEngine(context)
        val relay = MediaConnectionDescriptor("relay_webrtc", "media/call-1", "token", "opus", 48_000, 20, 0, 0, 0, "")
        // Each copy changes one field of the same descriptor: first a non-relay transport, then a
        // plain http endpoint.
        for (descriptor in listOf(relay.copy(transportKind = "sip"), relay.copy(endpointUrl = "http://localhost/media/call-1"))) {
            assertThrows(IllegalArgumentException::class.java) {
                // runBlocking rethrows the exception from join, so assertThrows sees it.
                runBlocking { engine.join("call-1", stub.baseUrl, emptyList(), descriptor) }
            }
        }
    }
}
