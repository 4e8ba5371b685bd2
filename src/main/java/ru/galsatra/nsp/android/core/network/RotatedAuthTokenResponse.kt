/*
 * Carries a replacement auth token and its rotation time, both as plain strings.
 */
package ru.galsatra.nsp.android.core.network

data class RotatedAuthTokenResponse(
    val authToken: String,
    val rotatedAt: String,
)
