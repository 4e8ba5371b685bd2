/*
 * Carries what a device sends to enroll. Platform, caller silencing, contact access state and both
 * lookup-key lists have defaults.
 */
package ru.galsatra.nsp.android.core.network

/**
 * id and alertToken may be null; pushMode and eventPublicKey must always be given.
 */
data class DeviceEnrollmentRequest(
    val id: String?,
    val deviceName: String,
    val platform: String = "android",
    val alertToken: String?,
    val pushMode: AndroidPushMode,
    val eventPublicKey: String,
    val silenceUnknownCallers: Boolean = false,
    val contactAccessState: String = "not_determined",
    val knownLookupKeys: List<String> = emptyList(),
    val blockedLookupKeys: List<String> = emptyList()
)
