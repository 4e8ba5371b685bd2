/*
 * Holds one audio stats reading for a report id at a timestamp. The jitter buffer values are
 * nullable, and the remaining fields default to null.
 */
package ru.galsatra.nsp.android

data class AndroidCallAudioQualityCounters(
    val reportId: String,
    val timestampMs: Long,
    val jitterBufferDelaySeconds: Double?,
    val jitterBufferTargetDelaySeconds: Double?,
    val jitterBufferEmittedCount: Long?,
    val packetsLost: Long? = null,
    val roundTripTimeMs: Long? = null,
    val selectedCandidateType: String? = null,
    val selectedCandidateProtocol: String? = null,
)
