/*
 * Holds the enrollment reply, including the device's assigned id and its auth token.
 */
package ru.galsatra.nsp.android.core.network

data class DeviceEnrollmentResponse(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val pushMode: AndroidPushMode,
    val authToken: String
)
