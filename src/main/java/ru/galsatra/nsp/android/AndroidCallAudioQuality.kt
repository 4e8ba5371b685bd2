/*
 * Decides, per call, whether to sample audio quality, whether the delay guardrail asks for
 * recovery, and how recovery and rejoin failures are routed. The guardrail reason runs quietly in
 * the background while the call is ACTIVE, and other reasons go to a visible reconnect. Every
 * decision first requires the current call to match the expected id and not be held or waiting.
 */
package ru.galsatra.nsp.android

const val AUDIO_DELAY_CONSECUTIVE_SEVERE_SAMPLES = 3
const val AUDIO_DELAY_GUARDRAIL_REASON = "audio-delay-guardrail"
const val AUDIO_DELAY_HEALTHY_RESET_MS = 500
const val AUDIO_DELAY_HEALTHY_RESET_SAMPLES = 3
const val AUDIO_DELAY_RECOVERY_COOLDOWN_MS = 30_000L
const val AUDIO_DELAY_SEVERE_MS = 1200
const val AUDIO_DELAY_WARN_MS = 600
const val AUDIO_QUALITY_SAMPLE_INTERVAL_MS = 1_000L

/**
 * Sampling also runs in RECONNECTING, so a reconnecting call can still produce the snapshot that
 * restores it.
 */
fun shouldSampleAndroidCallAudioQuality(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    currentPhaseName: String,
): Boolean =
    isCurrentUnheldCall(expectedCallId, currentCallId, currentCallState) &&
        currentPhaseName in setOf("ACTIVE", "RECONNECTING")

fun androidAudioDelayGuardrailRecoveryReason(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    currentPhaseName: String,
    snapshot: AndroidCallAudioQualitySnapshot?,
    guardrail: AndroidCallAudioDelayGuardrail,
): String? {
    // Outside ACTIVE, neither evaluate nor recordMissingSample is called on the guardrail.
    if (!isCurrentUnheldCall(expectedCallId, currentCallId, currentCallState) || currentPhaseName != "ACTIVE") return null

    // A null snapshot is recorded as a missing sample rather than skipped, and the reason is
    // returned only when the decision says to recover.
    val decision = snapshot?.let { guardrail.evaluate(it) } ?: guardrail.recordMissingSample()
    return decision.reason.takeIf { decision.shouldRecover }
}

/**
 * A missing maxAudioDelayMs counts as Long.MAX_VALUE, so it never restores. For example, 800 ms
 * restores but 1200 ms does not.
 */
fun androidShouldRestoreCallFromAudioQuality(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    currentPhaseName: String,
    snapshot: AndroidCallAudioQualitySnapshot?,
): Boolean =
    isCurrentUnheldCall(expectedCallId, currentCallId, currentCallState) &&
        currentPhaseName == "RECONNECTING" &&
        snapshot != null &&
        (snapshot.maxAudioDelayMs ?: Long.MAX_VALUE) < AUDIO_DELAY_SEVERE_MS

/**
 * These two checks are exact complements on the reason string, so each reason takes one of the two
 * branches in androidRouteCallAudioQualityRecovery.
 */
fun androidShouldEnterVisibleReconnectForMediaReason(reason: String): Boolean =
    reason != AUDIO_DELAY_GUARDRAIL_REASON

fun androidShouldRunAudioDelayRecoveryInBackground(reason: String): Boolean =
    reason == AUDIO_DELAY_GUARDRAIL_REASON

/**
 * A null snapshot, or one without inbound progress, keeps the background recovery running.
 */
fun androidShouldDeactivateAudioDelayBackgroundRecovery(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    snapshot: AndroidCallAudioQualitySnapshot?,
): Boolean =
    isCurrentUnheldCall(expectedCallId, currentCallId, currentCallState) &&
        snapshot?.inboundAudioProgressed == true

fun androidRouteCallAudioQualityRecovery(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    currentPhaseName: String,
    recoveryReason: String?,
    snapshot: AndroidCallAudioQualitySnapshot?,
    activeBackgroundRecoveryCallId: String?,
): AndroidCallAudioQualityRecoveryRoute {
    // This is computed before any early return, so every route, even one with no reason, can end a
    // background recovery that belongs to this call.
    val clearBackgroundRecovery =
        activeBackgroundRecoveryCallId != null &&
            expectedCallId == activeBackgroundRecoveryCallId &&
            androidShouldDeactivateAudioDelayBackgroundRecovery(
                expectedCallId = activeBackgroundRecoveryCallId,
                currentCallId = currentCallId,
                currentCallState = currentCallState,
                snapshot = snapshot,
            )

    if (recoveryReason == null) {
        return AndroidCallAudioQualityRecoveryRoute(
            clearBackgroundRecovery = clearBackgroundRecovery,
        )
    }
    // A reason for a call that is no longer current, or is held or waiting, starts nothing.
    if (!isCurrentUnheldCall(expectedCallId, currentCallId, currentCallState)) {
        return AndroidCallAudioQualityRecoveryRoute(
            clearBackgroundRecovery = clearBackgroundRecovery,
        )
    }

    // Other reasons show the reconnect only in ACTIVE, CONNECTING or RECONNECTING phases.
    if (androidShouldEnterVisibleReconnectForMediaReason(recoveryReason)) {
        return AndroidCallAudioQualityRecoveryRoute(
            enterVisibleReconnect =
                currentPhaseName in setOf("ACTIVE", "CONNECTING", "RECONNECTING"),
            clearBackgroundRecovery = clearBackgroundRecovery,
        )
    }

    // If the guardrail reason arrives outside ACTIVE, control falls through to a route that
    // carries only the clear flag.
    if (
        androidShouldRunAudioDelayRecoveryInBackground(recoveryReason) &&
        currentPhaseName == "ACTIVE"
    ) {
        return AndroidCallAudioQualityRecoveryRoute(
            startBackgroundRecovery = true,
            clearBackgroundRecovery = clearBackgroundRecovery,
        )
    }

    return AndroidCallAudioQualityRecoveryRoute(
        clearBackgroundRecovery = clearBackgroundRecovery,
    )
}

/**
 * A rejoin failure is surfaced only when the call is reconnecting or has a background recovery for
 * this id, and that recovery is also cleared.
 */
fun androidRouteMediaRejoinFailure(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
    activeBackgroundRecoveryCallId: String?,
): AndroidMediaRejoinFailureRoute {
    // Terminal states give the all-false route, which isCurrentUnheldCall alone would not catch.
    if (
        currentCallId != expectedCallId ||
        currentCallState == "held" ||
        currentCallState == "waiting" ||
        isTerminalAndroidCallState(currentCallState)
    ) {
        return AndroidMediaRejoinFailureRoute()
    }

    val shouldHandle =
        currentCallState == "reconnecting" ||
            activeBackgroundRecoveryCallId == expectedCallId

    return AndroidMediaRejoinFailureRoute(
        enterVisibleReconnect = shouldHandle,
        clearBackgroundRecovery =
            activeBackgroundRecoveryCallId == expectedCallId,
        startReconnectTimeout = shouldHandle,
    )
}

private fun isCurrentUnheldCall(
    expectedCallId: String,
    currentCallId: String?,
    currentCallState: String?,
): Boolean =
    currentCallId == expectedCallId &&
        currentCallState != "held" &&
        currentCallState != "waiting"

/**
 * Both spellings of cancelled are matched, and a null state is not terminal.
 */
private fun isTerminalAndroidCallState(state: String?): Boolean =
    state in setOf(
        "ended",
        "rejected",
        "failed",
        "missed",
        "busy",
        "cancelled",
        "canceled",
    )
