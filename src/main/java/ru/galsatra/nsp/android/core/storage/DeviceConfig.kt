package ru.galsatra.nsp.android.core.storage

/**
 * The enrolled device's link to its kit's backend; blank deviceId and authToken mean its
 * authorization was revoked.
 */
data class DeviceConfig(
    val backendBaseUrl: String,
    val deviceId: String,
    val authToken: String,
    val tlsPins: List<String>,
    val pushMode: String,
    val alertToken: String?,
    val eventPublicKey: String,
)
