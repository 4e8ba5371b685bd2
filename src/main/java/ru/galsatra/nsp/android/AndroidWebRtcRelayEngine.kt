/*
 * Connects call audio to a relay over WebRTC. join builds a peer connection with a local audio
 * track and creates an offer, then rewrites its SDP for Opus. It waits for ICE gathering, posts
 * the offer as JSON with a bearer token to an HTTPS endpoint that may be pin-checked, applies the
 * returned answer and waits for the observer to report a connection. Each connection is kept in a
 * map keyed by call id, and close, mute and stats look it up there. The peer connection factory is
 * built lazily on first use.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.util.Base64
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

import kotlin.coroutines.resume

import ru.galsatra.nsp.android.core.network.MediaConnectionDescriptor

/**
 * Turns the callback-based getStats into a suspend call. The isActive check stops a late callback
 * from resuming a continuation that was already cancelled.
 */
private suspend fun PeerConnection.getStatsReport(): RTCStatsReport = suspendCancellableCoroutine { continuation ->
    getStats { report ->
        if (continuation.isActive) {
            continuation.resume(report)
        }
    }
}

/**
 * WebRTC stats timestamps are in microseconds. For example, 1_234_567 µs divides to 1234.567, and
 * toLong truncates that to 1234 ms.
 */
private fun RTCStats.toAndroidCallAudioStatsReport(): AndroidCallAudioStatsReport =
    AndroidCallAudioStatsReport(
        id = id,
        type = type,
        timestampMs = (timestampUs / 1_000.0).toLong(),
        members = members
    )

class AndroidWebRtcRelayEngine(context: Context) {
    private val appContext = context.applicationContext
    // The global WebRTC initialization and the audio device module are created once, on the first
    // join, because lazy runs this block only on first access. The field trial turns off the mDNS
    // local-IP hiding trial.
    private val factory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .setFieldTrials("WebRTC-HideLocalIpsWithMdns/Disabled/")
                .createInitializationOptions()
        )
        val audioDeviceModule = JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule()
        PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory()
    }
    // A thread-safe map from call id to its live connection. Each call id has at most one entry,
    // because join closes any existing entry first.
    private val connections = ConcurrentHashMap<String, WebRtcCallConnection>()
    // The per-call lambdas built in join read these properties when an event fires, so a handler
    // assigned after join still receives events.
    var onMediaInterrupted: ((callId: String, reason: String) -> Unit)? = null
    var onMediaRestored: ((callId: String) -> Unit)? = null

    suspend fun join(
        callId: String,
        backendBaseUrl: String,
        tlsPins: List<String>,
        descriptor: MediaConnectionDescriptor,
    ) {
        // The transport kind is matched after trimming and ignoring case, so " RELAY_WebRTC " is
        // accepted.
        if (!descriptor.transportKind.trim().equals("relay_webrtc", ignoreCase = true)) {
            throw IllegalArgumentException("unsupported media transport: ${descriptor.transportKind}")
        }
        val endpoint = resolveEndpoint(backendBaseUrl, descriptor.endpointUrl)
        val authorization = descriptor.authorizationToken.trim()
        if (authorization.isEmpty()) throw IllegalArgumentException("missing media authorization token")
        // Any earlier connection for this call id is released before a new one replaces it in the
        // map.
        close(callId)

        val observer = RelayPeerConnectionObserver(
            callId = callId,
            onMediaInterrupted = { reason -> onMediaInterrupted?.invoke(callId, reason) },
            onMediaRestored = { onMediaRestored?.invoke(callId) },
        )
        val peerConnection = factory.createPeerConnection(rtcConfiguration(), observer)
            ?: throw IOException("create peer connection failed")
        val audioSource = factory.createAudioSource(audioConstraints())
        val track = factory.createAudioTrack("audio-$callId", audioSource).also { it.setEnabled(true) }
        // addTrack can return null; bitrate settings are applied only when a sender comes back.
        peerConnection.addTrack(track, listOf("nsp-$callId"))?.also(::configureAudioSender)
        // The connection is registered before negotiation starts, so the close in the catch block
        // disposes of it if any later step fails.
        connections[callId] = WebRtcCallConnection(peerConnection, audioSource, track)

        try {
            // The offer is tuned before it is set locally, and the gathered description is tuned
            // again below. That second pass does not duplicate anything, because tuneAudioSdp
            // rewrites existing fmtp, ptime and maxptime lines rather than adding new ones.
            val offer = tunedAudioDescription(createOffer(peerConnection))
            setLocalDescription(peerConnection, offer)
            // The gathered local description includes the ICE candidates; the original offer text
            // is used only if that description is blank.
            val localSdp = awaitIceGatheringComplete(peerConnection).description.ifBlank { offer.description }
            val opusTunedOfferSdp = tuneAudioSdp(localSdp)
            if (opusTunedOfferSdp.isBlank()) throw IllegalArgumentException("empty WebRTC offer SDP")
            Log.i(LOG_TAG, "webrtc offer prepared call=$callId bytes=${opusTunedOfferSdp.length}")
            val answerSdp = postSessionOffer(endpoint, authorization, tlsPins, opusTunedOfferSdp)
            setRemoteDescription(peerConnection, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
            awaitConnected(observer)
            Log.i(LOG_TAG, "webrtc media connected call=$callId endpoint=${endpoint.path}")
        } catch (error: Throwable) {
            close(callId)
            throw error
        }
    }

    // Removing the entry before closing it makes a second close for the same call a no-op.
    fun close(callId: String) {
        connections.remove(callId)?.close()
    }

    fun setMicrophoneMuted(callId: String, isMuted: Boolean) {
        connections[callId]?.setMicrophoneMuted(isMuted)
    }

    // Returns null when the call has no connection. Each connection carries its own counter state,
    // which is handed to the parser on every snapshot.
    suspend fun audioQualitySnapshot(callId: String): AndroidCallAudioQualitySnapshot? {
        val connection = connections[callId] ?: return null
        val reports = connection.peerConnection.getStatsReport().statsMap.values.map { it.toAndroidCallAudioStatsReport() }
        val snapshot = AndroidCallAudioQualityStatsParser.snapshot(reports, connection.audioQualityCounterState)
        snapshot?.let {
            Log.d(LOG_TAG, "audio quality call=$callId ${it.redactedLogFields()}")
        }
        return snapshot
    }

    // No ICE servers are set, so candidates come only from local interfaces. GATHER_ONCE lets
    // gathering reach COMPLETE, which awaitIceGatheringComplete polls for.
    private fun rtcConfiguration(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

    private fun audioConstraints(): MediaConstraints =
        MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            optional.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }

    internal fun offerConstraints(): MediaConstraints =
        MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }

    // Returns without change if there are no parameters or encodings. It caps the first encoding
    // at 8–16 kbps, and the parameters must be assigned back to the sender for the change to take
    // effect.
    private fun configureAudioSender(sender: RtpSender) {
        val parameters = sender.parameters ?: return
        val encoding = parameters.encodings.firstOrNull() ?: return
        encoding.maxBitrateBps = AUDIO_MAX_BITRATE_BPS
        encoding.minBitrateBps = AUDIO_MIN_BITRATE_BPS
        encoding.adaptiveAudioPacketTime = true
        sender.parameters = parameters
    }

    // Runs on the main dispatcher and turns the observer callbacks into a suspend result through a
    // CompletableDeferred. A creation failure becomes an IOException.
    private suspend fun createOffer(peerConnection: PeerConnection): SessionDescription =
        withContext(Dispatchers.Main) {
            val deferred = CompletableDeferred<SessionDescription>()
            peerConnection.createOffer(object : SdpObserverAdapter() {
                override fun onCreateSuccess(description: SessionDescription) {
                    deferred.complete(description)
                }

                override fun onCreateFailure(error: String) {
                    deferred.completeExceptionally(IOException("create offer failed: $error"))
                }
            }, offerConstraints())
            deferred.await()
        }

    private suspend fun setLocalDescription(peerConnection: PeerConnection, description: SessionDescription) {
        setSessionDescription("set local description") { observer ->
            peerConnection.setLocalDescription(observer, description)
        }
    }

    private suspend fun setRemoteDescription(peerConnection: PeerConnection, description: SessionDescription) {
        setSessionDescription("set remote description") { observer ->
            peerConnection.setRemoteDescription(observer, description)
        }
    }

    // Shared by the local and remote setters; the operation label shows up in the IOException
    // message on failure.
    private suspend fun setSessionDescription(operation: String, call: (SdpObserver) -> Unit) =
        withContext(Dispatchers.Main) {
            val deferred = CompletableDeferred<Unit>()
            call(object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    deferred.complete(Unit)
                }

                override fun onSetFailure(error: String) {
                    deferred.completeExceptionally(IOException("$operation failed: $error"))
                }
            })
            deferred.await()
        }

    // Polls every 50 ms. The timeout only fires once more than 5,000 ms have passed at a check, so
    // the real wait can run about one poll interval longer.
    private suspend fun awaitIceGatheringComplete(peerConnection: PeerConnection): SessionDescription {
        val timeoutMs = 5_000L
        val start = System.currentTimeMillis()
        while (peerConnection.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) {
            if (System.currentTimeMillis() - start > timeoutMs) throw IOException("ICE gathering timeout")
            delay(50)
        }
        return peerConnection.localDescription ?: throw IOException("missing local description")
    }

    // A timeout after 12 s is rethrown as an IOException, so callers see a connection failure
    // rather than a cancellation.
    private suspend fun awaitConnected(observer: RelayPeerConnectionObserver) {
        try {
            withTimeout(12_000) { observer.connected.await() }
        } catch (error: TimeoutCancellationException) {
            throw IOException("WebRTC connection timeout", error)
        }
    }

    // Sends {"type":"offer","sdp":…} with 15 s connect and read timeouts. A non-2xx status fails
    // with the error body included, and any reply type other than "answer" (after trimming and
    // lowercasing) is rejected.
    private suspend fun postSessionOffer(
        endpoint: URL,
        authorizationToken: String,
        tlsPins: List<String>,
        offerSdp: String,
    ): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("type", "offer")
                .put("sdp", offerSdp)
                .toString()
            val connection = endpoint.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $authorizationToken")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            // Pins are checked right after the handshake, before the token or body leave the device.
            connection.connect()
            validateTlsPins(connection, tlsPins)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                val detail = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                throw IOException("WebRTC session HTTP $code: ${detail ?: ""}")
            }
            val response = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val type = response.optString("type").trim().lowercase()
            if (type != "answer") throw IOException("unexpected WebRTC answer type: $type")
            // getString throws a JSONException if the answer has no sdp field.
            response.getString("sdp")
        }

    private fun resolveEndpoint(backendBaseUrl: String, rawEndpoint: String): URL {
        val endpoint = rawEndpoint.trim()
        if (endpoint.isEmpty()) throw IllegalArgumentException("empty media endpoint")
        val resolved = URL(URL(backendBaseUrl.trimEnd('/') + "/"), endpoint)
        if (!resolved.protocol.equals("https", ignoreCase = true)) {
            throw IllegalArgumentException("media endpoint must be HTTPS")
        }
        return resolved
    }

    // The check is skipped for a connection that is not HTTPS or when there are no pins. Otherwise
    // it passes if any certificate in the served chain matches any pin.
    internal fun validateTlsPins(connection: HttpURLConnection, tlsPins: List<String>) {
        val httpsConnection = connection as? HttpsURLConnection ?: return
        if (tlsPins.isEmpty()) return
        val actual = httpsConnection.serverCertificates.map(::sha256Pin)
        if (actual.none { tlsPins.contains(it) }) throw IOException("TLS pin validation failed")
    }

    // The pin is "sha256/" followed by the Base64 of the SHA-256 of the certificate's encoded
    // public key.
    private fun sha256Pin(certificate: Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
        return "sha256/" + Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    private fun tunedAudioDescription(description: SessionDescription): SessionDescription =
        SessionDescription(description.type, tuneAudioSdp(description.description))

    // Rewrites the audio section for Opus: fmtp parameters, ptime and maxptime; line endings become CRLF.
    private fun tuneAudioSdp(sdp: String): String {
        // CRLF is normalized to LF so that splitting produces clean lines.
        val lines = sdp.replace("\r\n", "\n").split("\n")
        // The Opus payload type comes from the first rtpmap line, so "a=rtpmap:111 opus/48000/2"
        // yields "111". Without such a line, the SDP is only re-joined with CRLF endings.
        val opusPayloadType = lines.firstNotNullOfOrNull { line ->
            Regex("""^a=rtpmap:(\d+)\s+opus/48000""", RegexOption.IGNORE_CASE)
                .find(line.trim())?.groupValues?.getOrNull(1)
        } ?: return lines.joinToString("\r\n").trimEnd() + "\r\n"
        val output = mutableListOf<String>()
        var inAudio = false
        var hasFmtp = false
        var hasPtime = false
        var hasMaxPtime = false

        // Adds the defaults that an audio section lacked. It is called when the next m= line
        // arrives and once at the end of input.
        fun appendMissingAudioAttributes() {
            if (!inAudio) return
            if (!hasFmtp) output.add(buildOpusFmtpLine(opusPayloadType, null))
            if (!hasPtime) output.add("a=ptime:$AUDIO_PTIME_MS")
            if (!hasMaxPtime) output.add("a=maxptime:$AUDIO_MAX_PTIME_MS")
        }

        for (line in lines) {
            val trimmed = line.trim()
            // Pending attributes for the previous section are flushed before this m= line is
            // written, so they stay inside the section they belong to.
            if (trimmed.startsWith("m=")) {
                appendMissingAudioAttributes()
                inAudio = trimmed.startsWith("m=audio ")
                hasFmtp = false
                hasPtime = false
                hasMaxPtime = false
            }
            // Only the fmtp line for the Opus payload type is rewritten; the trailing space stops
            // a type like 11 from matching 111.
            if (inAudio && trimmed.startsWith("a=fmtp:$opusPayloadType ")) {
                hasFmtp = true
                output.add(buildOpusFmtpLine(opusPayloadType, trimmed))
                continue
            }
            if (inAudio && trimmed.startsWith("a=ptime:")) {
                hasPtime = true
                output.add("a=ptime:$AUDIO_PTIME_MS")
                continue
            }
            if (inAudio && trimmed.startsWith("a=maxptime:")) {
                hasMaxPtime = true
                output.add("a=maxptime:$AUDIO_MAX_PTIME_MS")
                continue
            }
            // Every other line is copied unchanged, including its original whitespace.
            output.add(line)
        }
        appendMissingAudioAttributes()
        return output.joinToString("\r\n").trimEnd() + "\r\n"
    }

    // Existing parameters are kept in order and the fixed values override or are appended after
    // them. For example, "a=fmtp:111 minptime=10;useinbandfec=0" becomes "a=fmtp:111
    // minptime=10;useinbandfec=1;usedtx=1;maxaveragebitrate=16000;stereo=0;sprop-stereo=0".
    private fun buildOpusFmtpLine(payloadType: String, existing: String?): String {
        val params = linkedMapOf<String, String>()
        existing?.substringAfter(" ", "")
            ?.split(";")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() && "=" in it }
            ?.forEach { pair ->
                params[pair.substringBefore("=").trim()] = pair.substringAfter("=").trim()
            }
        params["minptime"] = "10"
        params["useinbandfec"] = "1"
        params["usedtx"] = "1"
        params["maxaveragebitrate"] = AUDIO_MAX_BITRATE_BPS.toString()
        params["stereo"] = "0"
        params["sprop-stereo"] = "0"
        return "a=fmtp:$payloadType ${params.entries.joinToString(";") { "${it.key}=${it.value}" }}"
    }

    // The 16 kbps cap is used both for the sender encoding and for the SDP maxaveragebitrate, so
    // the two agree.
    private companion object {
        const val LOG_TAG = "NSPWebRTC"
        const val AUDIO_PTIME_MS = 20
        const val AUDIO_MAX_PTIME_MS = 40
        const val AUDIO_MIN_BITRATE_BPS = 8_000
        const val AUDIO_MAX_BITRATE_BPS = 16_000
    }
}
