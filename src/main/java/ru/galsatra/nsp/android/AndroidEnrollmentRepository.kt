/*
 * Registers this device with the backend and later re-sends its policy, saving the resulting
 * device configuration each time. Both enroll and syncPolicy take the device key from
 * pendingEventCrypto, read the current settings, build a request through enrollmentRequest, send
 * it with an HttpBackendClient and then save a DeviceConfig. enroll has to run first, because
 * syncPolicy reads the saved config and fails if there is none. Both paths fix the push mode to
 * Polling and store its wire value.
 */
package ru.galsatra.nsp.android

import android.os.Build
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.network.AndroidPushMode
import ru.galsatra.nsp.android.core.network.DeviceEnrollmentRequest
import ru.galsatra.nsp.android.core.network.DeviceEnrollmentResponse
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.network.wireValue
import ru.galsatra.nsp.android.core.storage.BlockedNumber
import ru.galsatra.nsp.android.core.storage.DeviceConfig
import ru.galsatra.nsp.android.core.storage.DeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferences
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore

class AndroidEnrollmentRepository(
    private val configStore: DeviceConfigStore,
    private val pendingEventCrypto: AndroidPendingEventCrypto,
    private val settingsStore: SettingsPreferencesStore
) {
    suspend fun enroll(
        snapshot: EnrollmentState,
        knownLookupKeys: List<String> = emptyList(),
        contactAccessState: String = "not_determined"
    ): DeviceEnrollmentResponse {
        val key = pendingEventCrypto.ensureDeviceKey()
        // One TLS pin per line; blank lines are ignored.
        val pins = snapshot.tlsPins.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val settings = settingsStore.current()
        val client = HttpBackendClient(
            snapshot.backendBaseUrl,
            snapshot.enrollmentToken,
            pins
        )
        // A blank deviceId in the snapshot is sent as a null id. The alert token is null on this
        // path.
        val request = enrollmentRequest(
            id = snapshot.deviceId.takeIf { it.isNotBlank() },
            deviceName = Build.MODEL,
            alertToken = null,
            pushMode = AndroidPushMode.Polling,
            eventPublicKey = key.publicKeyBase64,
            settings = settings,
            knownLookupKeys = knownLookupKeys,
            contactAccessState = contactAccessState
        )
        val response = client.enrollDevice(request)
        // The device id is taken from the response as it is. The auth token falls back to the
        // enrollment token when the response returns a blank one, so later calls still have a
        // credential.
        configStore.save(
            DeviceConfig(
                backendBaseUrl = snapshot.backendBaseUrl,
                deviceId = response.deviceId,
                authToken = response.authToken.ifBlank { snapshot.enrollmentToken },
                tlsPins = pins,
                pushMode = AndroidPushMode.Polling.wireValue,
                alertToken = null,
                eventPublicKey = key.publicKeyBase64
            )
        )
        return response
    }

    suspend fun syncPolicy(
        snapshot: EnrollmentState,
        knownLookupKeys: List<String>,
        contactAccessState: String
    ): DeviceEnrollmentResponse {
        // error() throws IllegalStateException when nothing has been saved, so syncPolicy only
        // works after a successful enroll.
        val config = configStore.current() ?: error("Устройство не зарегистрировано")
        val key = pendingEventCrypto.ensureDeviceKey()
        val settings = settingsStore.current()
        // This uses the stored URL, auth token and pins, not the enrollment token, so the
        // credential returned by enroll is the one sent here.
        val client = HttpBackendClient(
            config.backendBaseUrl,
            config.authToken,
            config.tlsPins
        )
        val request = enrollmentRequest(
            id = config.deviceId,
            deviceName = Build.MODEL,
            alertToken = config.alertToken,
            pushMode = AndroidPushMode.Polling,
            eventPublicKey = key.publicKeyBase64,
            settings = settings,
            knownLookupKeys = knownLookupKeys,
            contactAccessState = contactAccessState
        )
        val response = client.enrollDevice(request)
        // copy keeps backendBaseUrl, tlsPins and alertToken as they were. A blank id or token in
        // the response keeps the previous value instead of overwriting it.
        configStore.save(
            config.copy(
                deviceId = response.deviceId.ifBlank { config.deviceId },
                authToken = response.authToken.ifBlank { config.authToken },
                pushMode = AndroidPushMode.Polling.wireValue,
                eventPublicKey = key.publicKeyBase64
            )
        )
        return response
    }

    /**
     * Both key lists are de-duplicated in first-seen order, for example ["a","a","b"] becomes
     * ["a","b"]. Blocked keys are each blocked number's normalizedKey, so two entries that
     * normalize to the same key are sent once.
     */
    private fun enrollmentRequest(
        id: String?,
        deviceName: String,
        alertToken: String?,
        pushMode: AndroidPushMode,
        eventPublicKey: String,
        settings: SettingsPreferences,
        knownLookupKeys: List<String>,
        contactAccessState: String
    ): DeviceEnrollmentRequest = DeviceEnrollmentRequest(
        id = id,
        deviceName = deviceName,
        alertToken = alertToken,
        pushMode = pushMode,
        eventPublicKey = eventPublicKey,
        silenceUnknownCallers = settings.silenceUnknownCallers,
        contactAccessState = contactAccessState,
        knownLookupKeys = knownLookupKeys.distinct(),
        blockedLookupKeys = settings.blockedNumbers.map(BlockedNumber::normalizedKey).distinct()
    )
}
