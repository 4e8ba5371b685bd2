package ru.galsatra.nsp.android.core.crypto

/**
 * One pending event's sealed payload as the backend sends it; every part but id is Base64.
 */
data class EncryptedPendingEventEnvelope(
    val id: String,
    val ciphertextBase64: String,
    val nonceBase64: String,
    val saltBase64: String,
    val serverPublicKeyBase64: String,
)
