/*
 * Holds one queued event whose encrypted payload, nonce, salt and server public key are carried as
 * Base64 strings.
 */
package ru.galsatra.nsp.android.core.network

data class PendingEventEnvelope(
    val id: String,
    val eventType: String,
    val entityId: String,
    val ciphertextBase64: String,
    val nonceBase64: String,
    val saltBase64: String,
    val serverPublicKeyBase64: String,
    val createdAt: String,
)
