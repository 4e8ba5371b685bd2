/*
 * Persists a DeviceConfig in private SharedPreferences, with each field AES-GCM encrypted and
 * Base64 encoded, and reads it back. save writes fields through putEncryptedString and encrypt,
 * while current reads them through getEncryptedString and decrypt. Every call shares one lazily
 * loaded key file, so stored values stay readable only while that file survives. markDeauthorized
 * builds on current and save, and clear wipes the preferences but leaves the key file in place.
 */
package ru.galsatra.nsp.android.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AndroidDeviceConfigStore(context: Context) : DeviceConfigStore {

    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override suspend fun current(): DeviceConfig? {
        val backendBaseUrl = preferences.getEncryptedString(KEY_BACKEND_BASE_URL)
        val deviceId = preferences.getEncryptedString(KEY_DEVICE_ID)
        val authToken = preferences.getEncryptedString(KEY_AUTH_TOKEN)

        // Only a missing key returns null; the empty strings that markDeauthorized leaves behind
        // still produce a config.
        if (backendBaseUrl == null || deviceId == null || authToken == null) {
            return null
        }

        // Optional fields fall back to defaults. Pins are split on newlines, trimmed and stripped
        // of empties, so " a\n\nb " gives [a, b]. A missing push mode gives "polling", a blank
        // alert token gives null and a missing event key gives "".
        return DeviceConfig(
            backendBaseUrl = backendBaseUrl,
            deviceId = deviceId,
            authToken = authToken,
            tlsPins = preferences.getEncryptedString(KEY_TLS_PINS)
                ?.split("\n")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                .orEmpty(),
            pushMode = preferences.getEncryptedString(KEY_PUSH_MODE) ?: "polling",
            alertToken = preferences.getEncryptedString(KEY_ALERT_TOKEN)?.takeIf { it.isNotBlank() },
            eventPublicKey = preferences.getEncryptedString(KEY_EVENT_PUBLIC_KEY) ?: "",
        )
    }

    /**
     * A null alert token is stored as "" and comes back as null through the blank check in
     * current. apply queues the write to disk asynchronously.
     */
    override suspend fun save(config: DeviceConfig) {
        preferences.edit()
            .putEncryptedString(KEY_BACKEND_BASE_URL, config.backendBaseUrl)
            .putEncryptedString(KEY_DEVICE_ID, config.deviceId)
            .putEncryptedString(KEY_AUTH_TOKEN, config.authToken)
            .putEncryptedString(KEY_TLS_PINS, config.tlsPins.joinToString(separator = "\n"))
            .putEncryptedString(KEY_PUSH_MODE, config.pushMode)
            .putEncryptedString(KEY_ALERT_TOKEN, config.alertToken.orEmpty())
            .putEncryptedString(KEY_EVENT_PUBLIC_KEY, config.eventPublicKey)
            .apply()
    }

    /**
     * Keeps the URL, pins, push mode and event key but blanks the credentials. If no complete
     * config exists, it wipes everything instead.
     */
    override suspend fun markDeauthorized() {
        current()?.let { current ->
            save(
                current.copy(
                    deviceId = "",
                    authToken = "",
                    alertToken = null,
                ),
            )
        } ?: clear()
    }

    override suspend fun clear() {
        preferences.edit().clear().apply()
    }

    // Each value is stored as a Base64 payload under the key and its IV under "<key>_iv".
    private fun SharedPreferences.getEncryptedString(key: String): String? {
        val ivValue = getString("${key}_iv", null)
        val payloadValue = getString(key, null)
        // If either half is missing, the value counts as absent. A payload that fails GCM
        // authentication throws from decrypt instead of returning null.
        if (ivValue == null || payloadValue == null) return null

        return decrypt(
            ivValue.decodeBase64(),
            payloadValue.decodeBase64(),
        )
    }

    private fun SharedPreferences.Editor.putEncryptedString(key: String, value: String): SharedPreferences.Editor {
        val encrypted = encrypt(value)
        putString("${key}_iv", encrypted.iv.encodeBase64())
        putString(key, encrypted.payload.encodeBase64())
        return this
    }

    // AES-GCM under a 256-bit key the app keeps in its no-backup storage, made on first use.
    private val key by lazy {
        val file = File(context.applicationContext.noBackupFilesDir, KEY_FILE_NAME)
        // Deleting this file leaves every previously stored value undecryptable, since a new key
        // would be made.
        if (!file.exists()) file.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
        SecretKeySpec(file.readBytes(), "AES")
    }

    private class Encrypted(val iv: ByteArray, val payload: ByteArray)

    private fun encrypt(value: String): Encrypted {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        /**
         * The cipher picks a fresh IV on each init, so saving the same value twice gives different
         * stored text.
         */
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Encrypted(cipher.iv, cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
    }

    private fun decrypt(iv: ByteArray, payload: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the tag length in bits, matching the default tag that the encrypt path appends.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(payload).toString(Charsets.UTF_8)
    }

    /**
     * NO_WRAP keeps the output on one line, and decodeBase64 uses the same flag.
     */
    private fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val KEY_FILE_NAME = "nsp_device_config.key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val PREFERENCES_NAME = "nsp_device_config"
        const val KEY_BACKEND_BASE_URL = "backend_base_url"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_TLS_PINS = "tls_pins"
        const val KEY_PUSH_MODE = "push_mode"
        const val KEY_ALERT_TOKEN = "alert_token"
        const val KEY_EVENT_PUBLIC_KEY = "event_public_key"
    }
}
