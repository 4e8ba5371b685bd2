/*
 * One stats report: its id, type, timestamp and loosely typed member values.
 */
package ru.galsatra.nsp.android

data class AndroidCallAudioStatsReport(
    val id: String,
    val type: String,
    val timestampMs: Long,
    val members: Map<String, Any>,
)
