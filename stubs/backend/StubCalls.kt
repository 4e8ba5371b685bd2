// A stand-in for the kit backend's call sessions and media relay answer (see BackendStub.kt).
package ru.galsatra.nsp.stub.backend

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal fun now(): String = Instant.now().toString()

/** One call through the kit's modem; direction "incoming" or "outgoing". Fields are "" until set. */
class StubCallSession(val id: String, val direction: String, val remoteNumber: String, val remoteDisplayName: String) {
    var state = if (direction == "incoming") "ringing" else "dialing"
        private set
    var endReason = ""
        private set
    val createdAt = now()
    var acceptedAt = ""
        private set
    var mediaConnectedAt = ""
    var endedAt = ""
        private set
    var updatedAt = createdAt
        private set
    /** Every DTMF digit the app sent, in order. */
    var dtmfDigits = ""
    /** The last SDP offer posted to the media endpoint. */
    var mediaOfferSdp = ""
    val mediaToken = UUID.randomUUID().toString()
    val isEnded get() = endedAt.isNotEmpty()

    internal fun moveTo(newState: String, reason: String = "") {
        state = newState
        updatedAt = now()
        if (newState == "active") acceptedAt = updatedAt
        if (newState in setOf("ended", "rejected")) {
            endReason = reason
            endedAt = updatedAt
        }
    }

    internal fun toJson(mediaEndpointUrl: String): JSONObject {
        val incoming = direction == "incoming"
        return JSONObject().put("id", id).put("direction", direction).put("remote_number", remoteNumber)
            .put("remote_display_name", remoteDisplayName).put("dongle_name", DONGLE_NAME)
            .put("caller_number", if (incoming) remoteNumber else "")
            .put("caller_display_name", if (incoming) remoteDisplayName else "")
            .put("called_number", if (incoming) "" else remoteNumber)
            .put("state", state).put("end_reason", endReason).put("created_at", createdAt).put("accepted_at", acceptedAt)
            .put("media_connected_at", mediaConnectedAt).put("ended_at", endedAt).put("updated_at", updatedAt)
            .put("media_connection", JSONObject().put("primary", JSONObject()
                .put("transport_kind", "relay_webrtc").put("endpoint_url", mediaEndpointUrl)
                .put("authorization_token", mediaToken).put("audio_codec", "opus")
                .put("sample_rate_hz", 48_000).put("frame_duration_ms", 20)))
    }
}

/**
 * The relay's answer to a WebRTC offer: the offer's audio m-line with its codec lines, and the
 * relay's own ICE credentials and DTLS fingerprint; null when the offer has no audio section.
 */
internal fun answerSdp(offer: String, fingerprint: String): String? {
    val lines = offer.lines().map(String::trim).filter(String::isNotEmpty)
    val start = lines.indexOfFirst { it.startsWith("m=audio ") }
    if (start < 0) return null
    val audio = lines.drop(start + 1).takeWhile { !it.startsWith("m=") }
        .filter { line -> MIRRORED_LINES.any(line::startsWith) }
    val bundle = audio.firstOrNull { it.startsWith("a=mid:") }?.let { listOf("a=group:BUNDLE " + it.removePrefix("a=mid:")) }
    val ice = UUID.randomUUID().toString().replace("-", "")
    return (listOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0") + bundle.orEmpty() +
        lines[start] + audio +
        listOf("a=ice-ufrag:${ice.take(8)}", "a=ice-pwd:${ice.drop(8)}", "a=fingerprint:sha-256 $fingerprint", "a=setup:active"))
        .joinToString("\r\n", postfix = "\r\n")
}

private val MIRRORED_LINES = listOf("c=", "a=mid:", "a=rtpmap:", "a=fmtp:", "a=rtcp-fb:", "a=rtcp-mux", "a=sendrecv", "a=ptime:", "a=maxptime:")
