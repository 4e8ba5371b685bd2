/*
 * Carries a schedule: enabled flag, timezone, and start and end minutes of day.
 */
package ru.galsatra.nsp.android.core.network

data class ModemScheduleRequest(
    val enabled: Boolean,
    val timezone: String,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int
)
