package ru.galsatra.nsp.android.core.crypto

import android.app.Application
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opens pending events sealed for this device: ECDH (P-256) between the device key and the
 * server's one-off public key, HKDF-SHA256 over the shared secret with the event's salt, then
 * AES-256-GCM with the event's nonce and its id as associated data. Keys travel as Base64 X.509
 * SubjectPublicKeyInfo.
 */
class AndroidPendingEventCrypto {
    class DeviceKey(val publicKeyBase64: String, internal val privateKey: PrivateKey)

    /**
     * The key pair is made on first use and kept in the app's no-backup storage, so the public key
     * sent at enrollment stays the one events are sealed for; it is read once per instance.
     */
    fun ensureDeviceKey(): DeviceKey = deviceKey

    private val deviceKey: DeviceKey by lazy { synchronized(AndroidPendingEventCrypto::class.java) {
        val file = File(processApplication().noBackupFilesDir, KEY_FILE_NAME)
        if (!file.exists()) {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            file.writeText(pair.public.encoded.encodeBase64() + "\n" + pair.private.encoded.encodeBase64())
        }
        val (publicKey, privateKey) = file.readLines()
        DeviceKey(publicKey, KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKey.decodeBase64())))
    } }

    /**
     * Throws a GeneralSecurityException when the ciphertext, nonce, salt or id were altered.
     */
    fun decryptPendingEvent(envelope: EncryptedPendingEventEnvelope): ByteArray {
        val serverKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(envelope.serverPublicKeyBase64.decodeBase64()))
        val sharedSecret = KeyAgreement.getInstance("ECDH").run {
            init(ensureDeviceKey().privateKey)
            doPhase(serverKey, true)
            generateSecret()
        }
        // HKDF with one output block: extract with the salt, expand with the info and counter 1.
        val pseudoRandomKey = hmacSha256(envelope.saltBase64.decodeBase64(), sharedSecret)
        val key = hmacSha256(pseudoRandomKey, HKDF_INFO.toByteArray(Charsets.UTF_8) + 1)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, envelope.nonceBase64.decodeBase64()))
            updateAAD(envelope.id.toByteArray(Charsets.UTF_8))
            doFinal(envelope.ciphertextBase64.decodeBase64())
        }
    }

    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val KEY_FILE_NAME = "nsp_pending_event.key"
        const val HKDF_INFO = "nsp pending event"

        /**
         * Callers build this class without a Context, so the key file is found through the
         * process's Application.
         */
        fun processApplication(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    }
}
