// Stand-in for Android's WebRTC (org.webrtc): the real library is a native media engine with a
// microphone and a speaker behind it, built for Android devices, which this JVM can't load. It holds
// only the members the app calls (README, "WebRTC stand-in").
package org.webrtc

import java.net.InetAddress
import kotlin.random.Random

/**
 * Plays the offering side of an audio call: the offer has one Opus audio section per added track,
 * ICE gathering yields one loopback host candidate, and the connection counts as connected once a
 * remote answer is set, from when the inbound audio counters in getStats grow with time. Callbacks
 * fire on the calling thread.
 */
class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE }
    enum class TcpCandidatePolicy { ENABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var bundlePolicy = BundlePolicy.BALANCED
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver) = Unit
    }

    private val senders = mutableListOf<RtpSender>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val iceUfrag = randomToken(4)
    private val icePwd = randomToken(24)
    private val fingerprint = Random.nextBytes(32).joinToString(":") { "%02X".format(it) }
    private val hostAddress = InetAddress.getLoopbackAddress().hostAddress
    private val hostPort = Random.nextInt(49_152, 65_536)
    private var gatheringState = IceGatheringState.NEW
    private var packetTimeMs = 20L
    @Volatile
    private var connectedAtNanos: Long? = null
    private var closed = false

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    fun addTrack(track: AudioTrack, streamIds: List<String>): RtpSender =
        RtpSender(track, streamIds).also { senders += it }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (closed) return sdpObserver.onCreateFailure("peer connection is closed")
        val sections = senders.mapIndexed { mid, sender ->
            """
            m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8
            c=IN IP4 0.0.0.0
            a=rtcp:9 IN IP4 0.0.0.0
            a=ice-ufrag:$iceUfrag
            a=ice-pwd:$icePwd
            a=fingerprint:sha-256 $fingerprint
            a=setup:actpass
            a=mid:$mid
            a=sendrecv
            a=msid:${sender.streamIds.firstOrNull() ?: "-"} ${sender.track.id()}
            a=rtcp-mux
            a=rtpmap:111 opus/48000/2
            a=fmtp:111 minptime=10;useinbandfec=1
            a=rtpmap:0 PCMU/8000
            a=rtpmap:8 PCMA/8000
            a=ssrc:${sender.ssrc} cname:$iceUfrag
            """.trimIndent()
        }
        val sdp = "v=0\no=- $sessionId 2 IN IP4 127.0.0.1\ns=-\nt=0 0\na=group:BUNDLE ${senders.indices.joinToString(" ")}\n" +
            sections.joinToString("\n")
        // The success callback runs on the calling thread before this returns, and the constraints
        // are ignored; the real library reads the constraints and answers later on its signaling
        // thread.
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.replace("\n", "\r\n") + "\r\n"))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        if (closed) return sdpObserver.onSetFailure("peer connection is closed")
        localDescription = description
        observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
        sdpObserver.onSetSuccess()
        // Gathering: one host candidate, which the current local description then carries.
        changeGatheringState(IceGatheringState.GATHERING)
        // Only this one loopback host candidate is gathered, and the configured ICE servers are
        // never contacted; the real library also gathers server-reflexive and relay candidates
        // through those servers.
        val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 $hostAddress $hostPort typ host generation 0")
        localDescription = SessionDescription(
            description.type,
            description.description.trimEnd() + "\r\na=${candidate.sdp}\r\na=end-of-candidates\r\n",
        )
        observer.onIceCandidate(candidate)
        if (configuration.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            changeGatheringState(IceGatheringState.COMPLETE)
        }
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        val sdp = description.description
        // Only an answer to a local offer is accepted here; the real library also takes a remote
        // offer while stable.
        if (closed || localDescription == null || description.type != SessionDescription.Type.ANSWER) {
            return sdpObserver.onSetFailure("no local offer to answer")
        }
        if (!sdp.lines().any { it.startsWith("m=audio ") }) return sdpObserver.onSetFailure("answer has no audio section")
        remoteDescription = description
        packetTimeMs = Regex("""a=ptime:(\d+)""").find(sdp)?.groupValues?.get(1)?.toLong() ?: packetTimeMs
        observer.onSignalingChange(SignalingState.STABLE)
        sdpObserver.onSetSuccess()
        // Connected is reported at once, with no connectivity checks or DTLS handshake; the real
        // library reports it only after those succeed.
        connectedAtNanos = System.nanoTime()
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    fun iceGatheringState(): IceGatheringState = gatheringState

    /**
     * While connected: an inbound Opus stream at the answer's ptime (20 ms without one), a jitter
     * buffer two packets deep, one packet in a hundred lost and concealed, and the selected pair on
     * the host candidate.
     */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val nowUs = System.currentTimeMillis() * 1_000.0
        val stats = mutableListOf<RTCStats>()
        connectedAtNanos?.let { since ->
            val packets = (System.nanoTime() - since) / 1_000_000 / packetTimeMs
            val lost = packets / 100
            val samplesPerPacket = packetTimeMs * 48
            val emitted = packets * samplesPerPacket
            val bufferDelaySeconds = 2 * packetTimeMs / 1_000.0
            stats += RTCStats(nowUs, "inbound-rtp", "IT01A", mapOf(
                "kind" to "audio",
                "packetsReceived" to packets - lost,
                "packetsLost" to lost,
                "concealedSamples" to lost * samplesPerPacket,
                "totalSamplesReceived" to emitted,
                "jitterBufferDelay" to emitted * bufferDelaySeconds,
                "jitterBufferTargetDelay" to emitted * bufferDelaySeconds,
                "jitterBufferEmittedCount" to emitted,
            ))
            stats += RTCStats(nowUs, "candidate-pair", "CP01", mapOf(
                "localCandidateId" to "I01", "state" to "succeeded", "nominated" to true, "currentRoundTripTime" to 0.001,
            ))
            stats += RTCStats(nowUs, "local-candidate", "I01", mapOf(
                "candidateType" to "host", "protocol" to "udp", "address" to hostAddress, "port" to hostPort,
            ))
        }
        callback.onStatsDelivered(RTCStatsReport(nowUs, stats.associateBy { it.id }))
    }

    fun close() {
        if (closed) return
        closed = true
        connectedAtNanos = null
        observer.onSignalingChange(SignalingState.CLOSED)
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() = close()

    private fun changeGatheringState(state: IceGatheringState) {
        gatheringState = state
        observer.onIceGatheringChange(state)
    }

    private fun randomToken(length: Int): String =
        (1..length).map { TOKEN_CHARS[Random.nextInt(TOKEN_CHARS.length)] }.joinToString("")

    private companion object {
        const val TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    }
}

// Types the Observer names; the stand-in carries no remote stream or data channel, so it never
// hands one out.
class MediaStream private constructor()
class DataChannel private constructor()
class RtpReceiver private constructor()
class RtpTransceiver private constructor()
