/*
 * Carries one guardrail verdict: recover or not, reason, streak, cooldown suppression.
 */
package ru.galsatra.nsp.android

data class AndroidCallAudioDelayGuardrailDecision(
    val shouldRecover: Boolean,
    val reason: String? = null,
    val severeSamples: Int = 0,
    val suppressedByCooldown: Boolean = false,
)
