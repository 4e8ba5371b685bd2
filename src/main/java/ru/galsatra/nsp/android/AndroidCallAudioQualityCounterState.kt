/*
 * Turns cumulative jitter buffer counters from successive stats reports into averages for each
 * interval. update keeps the last counters it saw. When the new counters carry the same reportId,
 * it divides the growth in total delay seconds by the growth in emitted count, giving the mean
 * delay in milliseconds over that interval. The first report, a changed reportId, or no growth in
 * the emitted count gives a snapshot with null delays and inboundAudioProgressed false. reset
 * drops the stored counters so the next update starts fresh.
 */
package ru.galsatra.nsp.android

class AndroidCallAudioQualityCounterState {
    private var previous: AndroidCallAudioQualityCounters? = null

    fun update(counters: AndroidCallAudioQualityCounters): AndroidCallAudioQualitySnapshot {
        // Counters with a different reportId are not compared, because their totals do not
        // continue the stored ones; previous is replaced in every case.
        val priorCounters = previous?.takeIf { it.reportId == counters.reportId }
        previous = counters
        if (priorCounters == null) {
            return counters.toSnapshot(
                jitterBufferDelayMs = null,
                jitterBufferTargetDelayMs = null,
                inboundAudioProgressed = false,
            )
        }

        val previousEmitted = priorCounters.jitterBufferEmittedCount
        val currentEmitted = counters.jitterBufferEmittedCount
        if (previousEmitted == null || currentEmitted == null) {
            return counters.toSnapshot(null, null, inboundAudioProgressed = false)
        }
        val emittedDelta = currentEmitted - previousEmitted
        // Zero or negative growth means nothing was emitted since the last report, or the counter
        // went back, so no average can be formed.
        if (emittedDelta <= 0L) {
            return counters.toSnapshot(null, null, inboundAudioProgressed = false)
        }

        return counters.toSnapshot(
            jitterBufferDelayMs = priorCounters.jitterBufferDelaySeconds.averageCounterDeltaMs(
                currentSeconds = counters.jitterBufferDelaySeconds,
                emittedDelta = emittedDelta,
            ),
            jitterBufferTargetDelayMs = priorCounters.jitterBufferTargetDelaySeconds.averageCounterDeltaMs(
                currentSeconds = counters.jitterBufferTargetDelaySeconds,
                emittedDelta = emittedDelta,
            ),
            inboundAudioProgressed = true,
        )
    }

    fun reset() {
        previous = null
    }

    /**
     * Example: a total rising from 100.0 s to 148.0 s over 480 emitted gives 48 / 480 * 1000 = 100
     * ms. It returns null if either value is missing or the total went down, and toLong truncates
     * the fraction.
     */
    private fun Double?.averageCounterDeltaMs(currentSeconds: Double?, emittedDelta: Long): Long? {
        val previousSeconds = this ?: return null
        val currentValue = currentSeconds ?: return null
        if (currentValue < previousSeconds) return null
        return ((currentValue - previousSeconds) / emittedDelta * 1000.0).toLong()
    }

    /**
     * Copies the other fields unchanged, so packet loss, round-trip time and candidate data always
     * come from the current report, even when no delay could be computed.
     */
    private fun AndroidCallAudioQualityCounters.toSnapshot(
        jitterBufferDelayMs: Long?,
        jitterBufferTargetDelayMs: Long?,
        inboundAudioProgressed: Boolean,
    ): AndroidCallAudioQualitySnapshot = AndroidCallAudioQualitySnapshot(
        reportId = reportId,
        timestampMs = timestampMs,
        jitterBufferDelayMs = jitterBufferDelayMs,
        jitterBufferTargetDelayMs = jitterBufferTargetDelayMs,
        inboundAudioProgressed = inboundAudioProgressed,
        packetsLost = packetsLost,
        roundTripTimeMs = roundTripTimeMs,
        selectedCandidateType = selectedCandidateType,
        selectedCandidateProtocol = selectedCandidateProtocol,
    )
}
