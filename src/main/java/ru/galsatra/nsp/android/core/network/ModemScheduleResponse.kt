/*
 * Repeats the schedule request fields and adds an updatedAt string and windowActive flag.
 */
package ru.galsatra.nsp.android.core.network

data class ModemScheduleResponse(
    val enabled: Boolean,
    val timezone: String,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val updatedAt: String,
    val windowActive: Boolean
)
