package ru.galsatra.nsp.android

import android.app.Application
import android.database.ContentObserver
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.network.AndroidPushMode
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val configStore = AndroidDeviceConfigStore(application)
    private val settingsStore = SettingsPreferencesStore(application)
    private val localTimelineStore = LocalCallTimelineStore(application)
    internal val audioRouteController = AndroidAudioRouteController(application)
    internal val proximityScreenController = ProximityScreenController(application)
    private val outgoingRingbackPlayer = OutgoingRingbackPlayer(application)
    internal val enrollmentRepository = AndroidEnrollmentRepository(
        configStore,
        AndroidPendingEventCrypto(),
        settingsStore,
    )
    private val appUpdater = AndroidAppUpdater(application)
    private val favoritesStore = FavoritesStore(application)
    private val contactBook = AndroidContactBook(application)
    private var contactsObserver: ContentObserver? = null
    private var contactsReloadJob: Job? = null

    private var callProgressJob: Job? = null
    /**
     * Invoked when the active call is cleared; null means nobody is listening.
     */
    var onActiveCallCleared: (() -> Unit)? = null
    private val audioDelayGuardrail = AndroidCallAudioDelayGuardrail()
    private var audioQualityPollingJob: Job? = null
    private var audioQualityPollingCallId: String? = null
    private var audioDelayRecoveryCallId: String? = null
    private var mediaRejoinJob: Job? = null
    private var mediaRejoinCallId: String? = null
    private var mediaReconnectTimeoutJob: Job? = null
    private var mediaReconnectTimeoutCallId: String? = null

    /**
     * Favorites are loaded synchronously while the view model is built, so the first state already
     * holds them.
     */
    internal val mutableState = MutableStateFlow(
        AppShellState(
            favorites = favoritesStore.load(),
        ),
    )
    val state: StateFlow<AppShellState> = mutableState.asStateFlow()

    // Subscribe to media interruption events as soon as the view model is created.
    init {
        // Both media callbacks move straight to Dispatchers.IO, so the handlers never run on the
        // thread that raised the event.
        NspCallRuntime.setOnMediaInterrupted { callId, reason ->
            viewModelScope.launch(Dispatchers.IO) { handleMediaInterrupted(callId, reason) }
        }
        NspCallRuntime.setOnMediaRestored { callId ->
            viewModelScope.launch(Dispatchers.IO) { handleMediaRestored(callId) }
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsStore.preferences.collect { preferences ->
                val existing = state.value
                // Each settings emission also calls ensureTriggers on the current SOS state, so
                // the SOS triggers are set up again after every preferences change.
                mutableState.value = existing.copy(
                    settingsPreferences = preferences,
                    sos = existing.sos.ensureTriggers(),
                )
            }
        }
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            // Every timelineChanged event reloads the whole local timeline; events carry no
            // payload.
            NspRuntimeEvents.timelineChanged.collect {
                loadLocalTimeline()
            }
        }
        refreshContactsAccess()
        viewModelScope.launch(Dispatchers.IO) {
            // A null config means the device has never enrolled; every field then falls back to
            // empty and the status becomes NotEnrolled.
            val config = configStore.current()
            // Fill the enrollment from the stored config only while nothing has been entered yet.
            mutableState.update { current ->
                if (current.enrollment.backendBaseUrl.isNotBlank() || current.enrollment.enrollmentToken.isNotBlank()) {
                    current
                } else {
                    current.copy(
                        isDefaultDialerInitialized = true,
                        enrollment = current.enrollment.copy(
                            backendBaseUrl = config?.backendBaseUrl.orEmpty(),
                            deviceId = config?.deviceId.orEmpty(),
                            enrollmentTlsPinsText = config?.tlsPins?.joinToString("\n").orEmpty(),
                            pushMode = AndroidPushMode.Polling,
                            status = if (config == null) EnrollmentStatus.NotEnrolled else EnrollmentStatus.Enrolled,
                            statusMessage = if (config == null) "Устройство не зарегистрировано" else "Зарегистрировано",
                        ),
                    )
                }
            }
            // The listener starts only for an enrolled device, and only after the enrollment state
            // above has been published.
            if (config != null) {
                startNoGmsListener("stored config loaded")
            }
        }
    }

    fun checkForAndroidAppUpdate() {
        val current = mutableState.value
        // The check runs only for an enrolled device with no check in flight and no update already
        // found; a found release stays until something clears it.
        if (current.enrollment.deviceId.isNotBlank() && !current.appUpdate.isChecking &&
            current.appUpdate.update == null
        ) {
            viewModelScope.launch(Dispatchers.IO) {
                // Setting isChecking before the network call keeps a second check from starting
                // while this one runs, since the guard above reads it.
                mutableState.update {
                    it.copy(appUpdate = it.appUpdate.copy(isChecking = true, error = null))
                }
                // A thrown error is logged and only isChecking is cleared, so the error field
                // stays null and a later call can retry.
                runCatching { appUpdater.checkForUpdate() }
                    .onSuccess { release ->
                        mutableState.update {
                            it.copy(
                                appUpdate = it.appUpdate.copy(
                                    isChecking = false,
                                    update = release,
                                    error = null,
                                    downloadProgress = null,
                                ),
                            )
                        }
                    }
                    .onFailure { error ->
                        Log.w("NSPAppViewModel", "android app update check failed: ${error.message}", error)
                        mutableState.update {
                            it.copy(appUpdate = it.appUpdate.copy(isChecking = false))
                        }
                    }
            }
        }
    }
}
