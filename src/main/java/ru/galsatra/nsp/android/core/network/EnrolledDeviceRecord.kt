/*
 * Describes one enrolled device, with string timestamps, token-presence flags and pushMode as a
 * plain String rather than AndroidPushMode.
 */
package ru.galsatra.nsp.android.core.network

data class EnrolledDeviceRecord(
    val id: String,
    val deviceName: String,
    val platform: String,
    val createdAt: String,
    val updatedAt: String,
    val lastSeenAt: String,
    val hasVoipToken: Boolean,
    val hasAlertToken: Boolean,
    val pushMode: String,
    val current: Boolean
)
