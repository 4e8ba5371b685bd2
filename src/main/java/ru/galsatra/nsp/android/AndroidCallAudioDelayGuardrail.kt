/*
 * Decides when a call's audio delay has stayed too high for long enough to ask for a recovery.
 * evaluate counts consecutive samples at or above 1,200 ms and requests a recovery after three in
 * a row, with at least 30 s between recoveries. Samples at or below 500 ms count as healthy. A
 * delay between the two limits, or a missing delay, breaks both streaks. The streaks and the last
 * recovery time live in the instance, and reset clears all of them, including the cooldown.
 */
package ru.galsatra.nsp.android

private const val MaxTotalAudioDelayMs = 1_200L
private const val HealthyAudioDelayMs = 500L
private const val RequiredSevereSamples = 3
private const val RequiredHealthySamples = 3
private const val RecoveryCooldownMs = 30_000L

class AndroidCallAudioDelayGuardrail {
    private var consecutiveSevereSamples = 0
    private var consecutiveHealthySamples = 0
    private var lastRecoveryAtMs: Long? = null

    /**
     * nowMs defaults to the snapshot's timestamp; the cooldown compares it with the nowMs of the
     * last recovery, so both must come from the same clock.
     */
    fun evaluate(
        snapshot: AndroidCallAudioQualitySnapshot,
        nowMs: Long = snapshot.timestampMs,
    ): AndroidCallAudioDelayGuardrailDecision {
        val audioDelayMs = snapshot.maxAudioDelayMs
        // A sample with no delay breaks both streaks but leaves the cooldown running.
        if (audioDelayMs == null) {
            consecutiveSevereSamples = 0
            consecutiveHealthySamples = 0
            return AndroidCallAudioDelayGuardrailDecision(
                shouldRecover = false,
                severeSamples = consecutiveSevereSamples,
            )
        }
        if (audioDelayMs >= MaxTotalAudioDelayMs) {
            consecutiveSevereSamples += 1
            consecutiveHealthySamples = 0
        } else if (audioDelayMs <= HealthyAudioDelayMs) {
            consecutiveHealthySamples += 1
            consecutiveSevereSamples = 0
        } else {
            consecutiveSevereSamples = 0
            consecutiveHealthySamples = 0
        }

        if (consecutiveHealthySamples >= RequiredHealthySamples) {
            consecutiveSevereSamples = 0
        }

        // Example: delays of 1300, 1250 and 1400 ms give counts 1, 2 and 3; only the third sample
        // gets past this check.
        if (consecutiveSevereSamples < RequiredSevereSamples) {
            return AndroidCallAudioDelayGuardrailDecision(false, severeSamples = consecutiveSevereSamples)
        }

        val previousRecovery = lastRecoveryAtMs
        // After a recovery at 10,000 ms, further recoveries are blocked until 40,000 ms. While
        // blocked, the severe count is kept, so the first severe sample after the cooldown
        // triggers a recovery at once.
        if (previousRecovery != null && nowMs - previousRecovery < RecoveryCooldownMs) {
            return AndroidCallAudioDelayGuardrailDecision(
                shouldRecover = false,
                suppressedByCooldown = true,
                severeSamples = consecutiveSevereSamples,
            )
        }

        // Keeps the count before zeroing it, so the decision reports how many samples led to the
        // recovery; after this, three new severe samples are needed.
        val severeSamples = consecutiveSevereSamples
        lastRecoveryAtMs = nowMs
        consecutiveSevereSamples = 0
        return AndroidCallAudioDelayGuardrailDecision(
            shouldRecover = true,
            reason = AUDIO_DELAY_GUARDRAIL_REASON,
            severeSamples = severeSamples,
        )
    }

    fun reset() {
        consecutiveSevereSamples = 0
        consecutiveHealthySamples = 0
        lastRecoveryAtMs = null
    }

    /**
     * Same effect as a snapshot with no delay: both streaks reset and the cooldown is kept.
     */
    fun recordMissingSample(): AndroidCallAudioDelayGuardrailDecision {
        consecutiveSevereSamples = 0
        consecutiveHealthySamples = 0
        return AndroidCallAudioDelayGuardrailDecision(
            shouldRecover = false,
            severeSamples = consecutiveSevereSamples,
        )
    }
}
