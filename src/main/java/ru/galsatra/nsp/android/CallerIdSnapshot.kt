/*
 * Immutable record of call-screening role status and check time; defaults are false and zero.
 */
package ru.galsatra.nsp.android

data class CallerIdSnapshot(
    val isCallScreeningRoleHeld: Boolean = false,
    val checkedAtMillis: Long = 0L,
)
