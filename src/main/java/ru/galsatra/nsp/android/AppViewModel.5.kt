package ru.galsatra.nsp.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val configStore = AndroidDeviceConfigStore(application)
    private val settingsStore = SettingsPreferencesStore(application)
    internal val mutableState = MutableStateFlow(AppShellState.initial())
    val state: StateFlow<AppShellState> = mutableState

    fun enrollDevice() {
        val enrollment = mutableState.value.enrollment
        // A device id with no enrollment token means this device already finished registration, so
        // only the device policy is synced again and no new registration is made.
        if (enrollment.deviceId.isNotBlank() && enrollment.enrollmentToken.isBlank()) {
            mutableState.updateEnrollment {
                it.copy(status = EnrollmentStatus.InProgress, message = "Синхронизация устройства...")
            }
            viewModelScope.launch(Dispatchers.IO) { syncDevicePolicyInBackground() }
            return
        }
        val canEnroll =
            enrollment.backendBaseUrl.isNotBlank() &&
                enrollment.enrollmentToken.isNotBlank() &&
                (KitBootstrapResolver.isResolverToken(enrollment.enrollmentToken) || enrollment.enrollmentKitId.isNotBlank())
        if (!canEnroll) {
            mutableState.updateEnrollment {
                it.copy(status = EnrollmentStatus.Failed, message = "Нужны endpoint, Kit ID и Kit Password")
            }
            return
        }

        mutableState.updateEnrollment {
            it.copy(status = EnrollmentStatus.InProgress, message = "Регистрация устройства...")
        }
        viewModelScope.launch(Dispatchers.IO) {
            // runCatching sends every failure from client setup, registration or saving into
            // onFailure, so the status always ends as either Enrolled or Failed.
            runCatching {
                val client =
                    HttpBackendClient(
                        HttpBackendConfig(
                            baseUrl = enrollment.backendBaseUrl,
                            enrollmentToken = enrollment.enrollmentToken,
                            enrollmentKitId = enrollment.enrollmentKitId,
                        ),
                        tokenStore = configStore,
                    )
                val registration =
                    client.registerDevice(
                        AppConfig.DefaultPhoneNumber.ifBlank { enrollment.phoneNumber },
                        DeviceRegistrationInput(
                            enrollmentToken = enrollment.enrollmentToken,
                            kitId = enrollment.enrollmentKitId,
                            transportPrivateKeyHex = configStore.deviceKeyMaterial().transportPrivateKeyHex,
                            platform = "android",
                            role = "android_role",
                            appVersion = enrollment.appVersion,
                            phoneNumber = AppConfig.DefaultPhoneNumber.ifBlank { enrollment.phoneNumber },
                            deviceId = "",
                        ),
                    )
                // The stage-1 config is saved before the bootstrap data is cleared. If
                // registration or saving throws, the bootstrap stays in place and enrollment can
                // be retried.
                configStore.saveStage1Config(
                    baseUrl = enrollment.backendBaseUrl,
                    deviceId = registration.deviceId,
                    deviceToken = registration.deviceToken,
                    deviceSigningSeed = DeviceKeyCodec.decodeHex(registration.deviceSigningSeedHex),
                    transportPrivateKeyBlob = DeviceKeyCodec.decodeHex(registration.transportPrivateKeyBlobHex),
                    hasTransportPrivateKeyBlobHint = registration.transportPrivateKeyBlobHex.isNotEmpty(),
                )
                configStore.clearEnrollmentBootstrap()
                DeviceRegistrationResult(
                    deviceId = registration.deviceId,
                    platform = Platform.Android,
                    role = enrollment.role,
                    status = "registered",
                    phoneNumber = AppConfig.DefaultPhoneNumber.ifBlank { registration.phoneNumber },
                )
            }.onSuccess { result ->
                mutableState.update { current ->
                    current.copy(
                        enrollment =
                            current.enrollment.copy(
                                status = EnrollmentStatus.Enrolled,
                                deviceId = result.deviceId,
                                phoneNumber = result.phoneNumber.ifBlank { current.enrollment.phoneNumber },
                                enrollmentToken = "",
                                message = "Android registered: ${result.deviceId}",
                            ),
                    )
                }
                // backendClient() can return null. In that case the device is not bound and
                // pending events are not reconciled.
                backendClient()?.let { client ->
                    LocalCallEventStore(getApplication()).bindDevice(client.bindingContext())
                    // Reconcile errors are swallowed here so that a sync problem does not mark a
                    // successful registration as Failed.
                    runCatching { PendingEventSyncer(getApplication()).reconcileAll() }
                }
                startNoGmsCallListenerIfSupported()
                refreshSettingsSnapshot()
                loadLocalTimeline()
            }.onFailure { error ->
                mutableState.updateEnrollment {
                    it.copy(status = EnrollmentStatus.Failed, message = error.message ?: "Ошибка регистрации")
                }
            }
        }
    }

    fun reconcilePendingEvents() {
        mutableState.updateEnrollment {
            it.copy(status = EnrollmentStatus.InProgress, message = "Проверка pending events...")
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { PendingEventSyncer(getApplication()).reconcileAll() }
                .onSuccess {
                    mutableState.updateEnrollment {
                        it.copy(status = EnrollmentStatus.Enrolled, message = "Pending events обработаны")
                    }
                    loadLocalTimeline()
                }
                .onFailure { error ->
                    mutableState.updateEnrollment {
                        it.copy(status = EnrollmentStatus.Failed, message = error.message ?: "Ошибка pending-event sync")
                    }
                }
        }
    }

    fun clearEnrollment() {
        viewModelScope.launch(Dispatchers.IO) {
            // The call listener is stopped before the config is removed, so it does not keep
            // running without a device config.
            NoGmsCallListenerService.stop(getApplication())
            configStore.clear()
            mutableState.update {
                it.copy(
                    enrollment = EnrollmentState(message = "Локальная конфигурация очищена"),
                    needsEnrollment = true,
                    deviceBinding = null,
                )
            }
        }
    }

    fun updateSettingsPreference(
        preference: AndroidSettingsPreference,
        value: Boolean,
    ) {
        // The UI state changes right away. The value is written to the settings store afterwards
        // on the IO dispatcher.
        mutableState.update { current ->
            when (preference) {
                AndroidSettingsPreference.HideSmsBody -> current.copy(settingsHideSmsBody = value)
                AndroidSettingsPreference.SilenceUnknownCallers -> current.copy(settingsSilenceUnknownCallers = value)
                AndroidSettingsPreference.ShowFavoritesTab ->
                    current.copy(settingsShowFavoritesTab = value).withVisibleSelectedTab()
                AndroidSettingsPreference.ShowRecentsTab -> current.copy(settingsShowRecentsTab = value).withVisibleSelectedTab()
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsStore.setBoolean(preference.settingsKey, value)
            // Of these preferences, only SilenceUnknownCallers is synced to the device policy.
            if (preference == AndroidSettingsPreference.SilenceUnknownCallers) {
                syncDevicePolicyInBackground()
            }
        }
    }

    fun refreshSettingsSnapshot() {
        // A non-blank device id is taken to mean that a backend client can be built. The loading
        // flags below are raised only in that case.
        val hasBackendClient = mutableState.value.enrollment.deviceId.isNotBlank()
        mutableState.update {
            it.copy(
                isRefreshingSettings = hasBackendClient, // A backend client is built below only when enrolled.
                xiaomiStatus = null,
                isCheckingPushStatus = hasBackendClient, // A backend client is built below only when enrolled.
                isLoadingCards = hasBackendClient, // A backend client is built below only when enrolled.
                lastError = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The caller-ID snapshot is read on every path, whether the device is enrolled or not.
            val callerIdSnapshot = readCallerIdSnapshot(this@AppViewModel)
            if (!hasBackendClient) {
                mutableState.update { it.copy(callerIdSnapshot = callerIdSnapshot) }
                return@launch
            }
            // backendClient() may throw or return null. Both cases clear the loading flags and
            // report the reason through pushStatus.
            val clientResult = runCatching { backendClient() }
            val client = clientResult.getOrNull()
            if (client == null) {
                val message = clientResult.exceptionOrNull()?.message ?: "Устройство не зарегистрировано"
                mutableState.update {
                    it.copy(
                        isRefreshingSettings = false,
                        isCheckingPushStatus = false,
                        isLoadingCards = false,
                        callerIdSnapshot = callerIdSnapshot,
                        pushStatus = message,
                    )
                }
                return@launch
            }
            // supervisorScope keeps a failure in one child from cancelling the other, so the
            // Xiaomi status and the condition cards load on their own.
            supervisorScope {
                launch {
                    val xiaomiStatus = client.xiaomiStatus(client.bindingContext())
                    mutableState.update {
                        it.copy(
                            callerIdSnapshot = callerIdSnapshot,
                            xiaomiStatus = xiaomiStatus.toUiStatus(),
                            isXiaomiStatusLoading = false,
                            isCheckingPushStatus = false,
                        )
                    }
                }
                launch {
                    // Loading the cards is what clears isRefreshingSettings, on both success and
                    // failure.
                    runCatching { ConditionRepository(client).listAll() }
                        .onSuccess { page ->
                            mutableState.update {
                                it.copy(
                                    cards = page.conditions.map { condition -> condition.toModel() },
                                    isLoadingCards = false,
                                    isRefreshingSettings = false,
                                )
                            }
                        }.onFailure { error ->
                            mutableState.update {
                                it.copy(
                                    lastError = error.message ?: "Ошибка загрузки правил",
                                    isLoadingCards = false,
                                    isRefreshingSettings = false,
                                )
                            }
                        }
                }
            }
        }
    }
}

/**
 * Values sent to registerDevice. Platform and role are passed as plain strings here.
 */
private data class DeviceRegistrationInput(
    val enrollmentToken: String,
    val kitId: String,
    val transportPrivateKeyHex: String,
    val platform: String,
    val role: String,
    val appVersion: String,
    val phoneNumber: String,
    val deviceId: String,
)

/**
 * Local summary of a finished registration. Only deviceId and phoneNumber are read afterwards.
 */
private data class DeviceRegistrationResult(
    val deviceId: String,
    @Suppress("unused") val platform: Platform,
    @Suppress("unused") val role: String,
    @Suppress("unused") val status: String,
    val phoneNumber: String,
)
