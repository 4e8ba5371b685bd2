// A stand-in for the kit backend's side of the pending-event crypto (see BackendStub.kt): it seals
// an event's JSON for a device's event_public_key the way AndroidPendingEventCrypto opens it.
package ru.galsatra.nsp.stub.backend

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The Base64 parts of one sealed event, as the events endpoint sends them. */
class SealedEvent(val ciphertext: String, val nonce: String, val salt: String, val serverPublicKey: String)

/**
 * ECDH (P-256) between a one-off server key and the device key, HKDF-SHA256 with a random salt and
 * the info "nsp pending event", AES-256-GCM with a random 12-byte nonce and the event id as AAD.
 */
fun sealEvent(devicePublicKeyBase64: String, eventId: String, json: String): SealedEvent {
    val random = SecureRandom()
    val deviceKey = devicePublicKey(devicePublicKeyBase64)
    val serverPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val agreement = KeyAgreement.getInstance("ECDH").apply { init(serverPair.private); doPhase(deviceKey, true) }
    val salt = ByteArray(32).also(random::nextBytes)
    val nonce = ByteArray(12).also(random::nextBytes)
    val hkdfExpand = Mac.getInstance("HmacSHA256")
    hkdfExpand.init(SecretKeySpec(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        .doFinal(agreement.generateSecret()), "HmacSHA256"))
    val key = hkdfExpand.doFinal("nsp pending event".toByteArray() + 1)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(eventId.toByteArray())
    val ciphertext = cipher.doFinal(json.toByteArray())
    return SealedEvent(ciphertext.toBase64(), nonce.toBase64(), salt.toBase64(), serverPair.public.encoded.toBase64())
}

/** Throws when the Base64 text is not an X.509 EC public key. */
internal fun devicePublicKey(base64: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(base64.fromBase64()))

internal fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

internal fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)
