/*
 * Checks call-audio logic with hand-built input: the stats parser that turns cumulative counters
 * into per-poll values, the delay guardrail that triggers recovery and then a cooldown, and the
 * routing of a failed media rejoin. The parser and the guardrail keep state between calls, so
 * their inputs go in time order.
 */
package ru.galsatra.nsp.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioQualityTest {
    /**
     * One stats poll: a video report the parser must skip, the audio report with cumulative
     * jitter-buffer counters, and the selected pair pointing at a relay candidate.
     */
    private fun reports(delaySeconds: Double, emitted: Long) = listOf(
        AndroidCallAudioStatsReport("video", "inbound-rtp", 1, mapOf("kind" to "video")),
        AndroidCallAudioStatsReport(
            "audio", "inbound-rtp", emitted,
            mapOf("kind" to "audio", "jitterBufferDelay" to delaySeconds, "jitterBufferEmittedCount" to emitted, "packetsLost" to 3),
        ),
        AndroidCallAudioStatsReport("pair", "candidate-pair", 0, mapOf("selected" to true, "localCandidateId" to "local", "currentRoundTripTime" to 0.042)),
        AndroidCallAudioStatsReport("local", "local-candidate", 0, mapOf("candidateType" to "relay", "protocol" to "udp")),
    )

    @Test
    fun parserTurnsCumulativeCountersIntoDelays() {
        val state = AndroidCallAudioQualityCounterState()
        val first = AndroidCallAudioQualityStatsParser.snapshot(reports(12.0, 1000), state)!!
        assertNull(first.maxAudioDelayMs)
        assertFalse(first.inboundAudioProgressed)
        assertEquals(42L, first.roundTripTimeMs)
        assertEquals("relay", first.selectedCandidateType)
        val next = AndroidCallAudioQualityStatsParser.snapshot(reports(1212.0, 2000), state)!!
        // (1212 − 12) s of buffer delay over (2000 − 1000) emitted samples is 1.2 s, or 1200 ms.
        // The first poll had no earlier counters, so it gave null and no progress.
        assertEquals(1200L, next.maxAudioDelayMs)
        assertTrue(next.inboundAudioProgressed)
        // take(1) leaves only the video report, and with no audio report there is no snapshot.
        assertNull(AndroidCallAudioQualityStatsParser.snapshot(reports(1.0, 1).take(1), state))
    }

    @Test
    fun guardrailRecoversAfterThreeSevereSamplesThenCoolsDown() {
        val guardrail = AndroidCallAudioDelayGuardrail()
        fun sample(delayMs: Long?, at: Long) = guardrail.evaluate(AndroidCallAudioQualitySnapshot("a", at, delayMs, null, true))
        assertFalse(sample(1500, 0).shouldRecover)
        assertFalse(sample(null, 1).shouldRecover)
        assertFalse(sample(1500, 2).shouldRecover)
        // There is no recovery here, so the null at 1 must break the run. The 1500, 1300 and 1200
        // after it make the three severe samples.
        assertFalse(sample(1300, 3).shouldRecover)
        assertEquals("audio-delay-guardrail", sample(1200, 4).reason)
        repeat(2) { sample(2000, 5L + it) }
        // The recovery at 4 starts a cooldown. It still holds 9,996 later and is over 40,000
        // later.
        assertTrue(sample(2000, 10_000).suppressedByCooldown)
        assertTrue(sample(2000, 40_004).shouldRecover)
    }

    @Test
    fun rejoinFailureEntersReconnectOnlyForTheCurrentRecoveringCall() {
        assertEquals(AndroidMediaRejoinFailureRoute(), androidRouteMediaRejoinFailure("c1", "c2", "reconnecting", null))
        assertEquals(AndroidMediaRejoinFailureRoute(), androidRouteMediaRejoinFailure("c1", "c1", "active", null))
        assertEquals(
            AndroidMediaRejoinFailureRoute(enterVisibleReconnect = true, clearBackgroundRecovery = true, startReconnectTimeout = true),
            androidRouteMediaRejoinFailure("c1", "c1", "active", "c1"),
        )
    }
}
