/*
 * Holds one call audio quality reading: jitter buffer delays in milliseconds, loss, round-trip
 * time, and the selected candidate's type and protocol.
 */
package ru.galsatra.nsp.android

data class AndroidCallAudioQualitySnapshot(
    val reportId: String,
    val timestampMs: Long,
    val jitterBufferDelayMs: Long?,
    val jitterBufferTargetDelayMs: Long?,
    val inboundAudioProgressed: Boolean,
    val packetsLost: Long? = null,
    val roundTripTimeMs: Long? = null,
    val selectedCandidateType: String? = null,
    val selectedCandidateProtocol: String? = null,
) {
    /**
     * The larger of the two delays that are present, and null only when both are null; for
     * example, 80 and 120 gives 120.
     */
    val maxAudioDelayMs: Long?
        get() = listOfNotNull(jitterBufferDelayMs, jitterBufferTargetDelayMs).maxOrNull()

    /**
     * Null values print as nil, and reportId and timestampMs are left out of this line.
     */
    fun redactedLogFields(): String = buildString {
        append("jitter_buffer_ms=").append(jitterBufferDelayMs ?: "nil")
        append(" jitter_buffer_target_ms=").append(jitterBufferTargetDelayMs ?: "nil")
        append(" audio_flow_progressed=").append(inboundAudioProgressed)
        append(" packets_lost=").append(packetsLost ?: "nil")
        append(" rtt_ms=").append(roundTripTimeMs ?: "nil")
        append(" candidate_type=").append(selectedCandidateType ?: "nil")
        append(" candidate_protocol=").append(selectedCandidateProtocol ?: "nil")
    }
}
