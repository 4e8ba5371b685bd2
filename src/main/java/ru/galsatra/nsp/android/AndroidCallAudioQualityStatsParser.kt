/*
 * Turns a batch of WebRTC stats reports into audio quality counters. It picks one inbound audio
 * RTP report and reads its jitter buffer, emitted count, loss and round-trip values. It then adds
 * the type and protocol of the selected ICE candidate. snapshot hands those counters to the given
 * counter state's update. A batch with no inbound audio report yields null, and update is never
 * called for it.
 */
package ru.galsatra.nsp.android

object AndroidCallAudioQualityStatsParser {
    fun snapshot(
        reports: Collection<AndroidCallAudioStatsReport>,
        counterState: AndroidCallAudioQualityCounterState,
    ): AndroidCallAudioQualitySnapshot? =
        counters(reports)?.let(counterState::update)

    fun counters(reports: Collection<AndroidCallAudioStatsReport>): AndroidCallAudioQualityCounters? {
        // Among the inbound audio RTP reports, the one with the smallest id in string order wins,
        // so the choice does not depend on collection order. Kind is read from kind, or else from
        // mediaType.
        val inbound = reports
            .filter { report -> report.type == "inbound-rtp" && mediaKind(report.members) == "audio" }
            .minByOrNull { report -> report.id }
            ?: return null
        val selectedCandidate = selectedCandidate(reports)
        val selectedPair = selectedCandidatePair(reports)
        val jitterBufferDelaySeconds = doubleValue(inbound.members, "jitterBufferDelay")
        val jitterBufferTargetDelaySeconds = doubleValue(inbound.members, "jitterBufferTargetDelay")
        // Round-trip time comes from the inbound report first and falls back to the selected
        // pair's currentRoundTripTime only when that is missing. Both are in seconds.
        val roundTripTimeSeconds = doubleValue(inbound.members, "roundTripTime")
            ?: selectedPair?.let { pair -> doubleValue(pair.members, "currentRoundTripTime") }
        return AndroidCallAudioQualityCounters(
            reportId = inbound.id,
            timestampMs = inbound.timestampMs,
            jitterBufferDelaySeconds = jitterBufferDelaySeconds,
            jitterBufferTargetDelaySeconds = jitterBufferTargetDelaySeconds,
            jitterBufferEmittedCount = longValue(inbound.members, "jitterBufferEmittedCount"),
            packetsLost = longValue(inbound.members, "packetsLost"),
            roundTripTimeMs = roundTripTimeSeconds?.times(1_000.0)?.toLong(),
            selectedCandidateType = selectedCandidate?.let { candidate ->
                stringValue(candidate.members, "candidateType")
            },
            selectedCandidateProtocol = selectedCandidate?.let { candidate ->
                stringValue(candidate.members, "protocol")
            },
        )
    }

    private fun selectedCandidate(reports: Collection<AndroidCallAudioStatsReport>): AndroidCallAudioStatsReport? {
        val reportById = reports.associateBy { report -> report.id }
        val selectedPair = selectedCandidatePair(reports) ?: return null
        val localId = stringValue(selectedPair.members, "localCandidateId")
        val remoteId = stringValue(selectedPair.members, "remoteCandidateId")
        // The local candidate is preferred. The remote one is used when the local id is absent or
        // names no report in this batch.
        return localId?.let(reportById::get) ?: remoteId?.let(reportById::get)
    }

    private fun selectedCandidatePair(reports: Collection<AndroidCallAudioStatsReport>): AndroidCallAudioStatsReport? {
        val reportById = reports.associateBy { report -> report.id }
        // The first choice is a transport report whose selectedCandidatePairId names a report in
        // this batch. An id that resolves to nothing is skipped.
        val transportSelected = reports.firstNotNullOfOrNull { report ->
            if (report.type != "transport") return@firstNotNullOfOrNull null
            stringValue(report.members, "selectedCandidatePairId")?.let(reportById::get)
        }
        if (transportSelected != null) {
            return transportSelected
        }
        // As a fallback, takes the first candidate-pair that is marked selected, or is nominated
        // with state succeeded, because && binds tighter than ||.
        return reports.firstOrNull { report ->
            report.type == "candidate-pair" &&
                (booleanValue(report.members, "selected") ||
                    booleanValue(report.members, "nominated") &&
                        stringValue(report.members, "state") == "succeeded")
        }
    }

    private fun mediaKind(members: Map<String, Any>): String? =
        stringValue(members, "kind") ?: stringValue(members, "mediaType")

    /**
     * Accepts numbers or numeric strings. Anything else, including unparsable text, gives null.
     */
    private fun doubleValue(members: Map<String, Any>, key: String): Double? =
        when (val value = members[key]) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }

    /**
     * Works like doubleValue, but toLong truncates a fractional Number.
     */
    private fun longValue(members: Map<String, Any>, key: String): Long? =
        when (val value = members[key]) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }

    /**
     * Missing or non-boolean values count as false. Strings match true in any letter case.
     */
    private fun booleanValue(members: Map<String, Any>, key: String): Boolean =
        when (val value = members[key]) {
            is Boolean -> value
            is String -> value.equals("true", ignoreCase = true)
            else -> false
        }

    /**
     * Only non-blank strings count. Other types and blank text give null.
     */
    private fun stringValue(members: Map<String, Any>, key: String): String? =
        (members[key] as? String)?.takeIf(String::isNotBlank)
}
