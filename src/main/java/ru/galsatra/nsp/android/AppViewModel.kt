/*
 * Holds the whole app shell state in one MutableStateFlow of AppShellState and exposes it
 * read-only; each public action changes that flow and, where the backend is needed, launches work
 * on Dispatchers.IO in viewModelScope. A call enters through startOutgoingCall,
 * openIncomingCallFromNotification or acceptActiveCall and becomes activeCall. It is then kept
 * current by progress polling, audio-quality sampling and the media rejoin and reconnect-timeout
 * jobs, and it leaves through finishActiveCall or clearActiveCallLocally, which cancel that work
 * and null activeCall. The job handles and the call ids they belong to are plain vars shared by
 * these methods, so each schedule and stop pair compares the stored id before it acts. Enrollment,
 * settings, modem and WAN control, SMS, contacts and favorites each write their own fields of the
 * same state. A backend failure of type BackendUnauthorizedException goes to
 * handleDeviceAuthorizationRevoked, which tears down both the call and the enrollment.
 */
package ru.galsatra.nsp.android

import android.app.Application
import android.app.role.RoleManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.DisconnectCause
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.crypto.AndroidPendingEventCrypto
import ru.galsatra.nsp.android.core.network.AndroidPushMode
import ru.galsatra.nsp.android.core.network.BackendUnauthorizedException
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.network.ModemControlAction
import ru.galsatra.nsp.android.core.network.ModemScheduleRequest
import ru.galsatra.nsp.android.core.network.WanControlAction
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore
import ru.galsatra.nsp.android.core.storage.SettingsPreferenceKey
import ru.galsatra.nsp.android.core.storage.SettingsPreferencesStore

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Source of the stored device config. backendClient reads it again on every request, so each
     * request uses whatever URL, token and pins were saved last.
     */
    private val configStore = AndroidDeviceConfigStore(application)
    private val settingsStore = SettingsPreferencesStore(application)
    /**
     * Local store of recent calls and messages. Its upsert and delete methods return the full
     * resulting list, and that list is written straight into state.
     */
    private val localTimelineStore = LocalCallTimelineStore(application)
    /**
     * updateProximityScreenState turns this on only while a call is active or reconnecting on the
     * earpiece route. The call-ending paths turn it off directly.
     */
    internal val proximityScreenController = ProximityScreenController(application)
    /**
     * Started only from syncOutgoingRingbackState, and stopped there and in onCleared.
     */
    private val outgoingRingbackPlayer = OutgoingRingbackPlayer(application)
    /**
     * Built on the same configStore and settingsStore instances that this view model reads.
     */
    internal val enrollmentRepository = AndroidEnrollmentRepository(
        configStore,
        AndroidPendingEventCrypto(),
        settingsStore,
    )
    // -Dnsp.appUpdateBaseUrl points the update URLs at the backend stand-in in runs and tests on
    // this machine; without it the updater's own URLs apply.
    private val appUpdater = System.getProperty("nsp.appUpdateBaseUrl")?.let { baseUrl ->
        val latest = "$baseUrl/downloads/android/latest"
        // With a base value B, the metadata, package and checksum URLs become
        // B/downloads/android/latest.json, B/downloads/android/latest.apk and
        // B/downloads/android/latest.apk.sha256.
        AndroidAppUpdater(application, "$latest.json", "$latest.apk", "$latest.apk.sha256")
    } ?: AndroidAppUpdater(application)
    /**
     * Favorites are loaded once, when mutableState is created. Each later change to the list is
     * saved from inside the state update that makes it.
     */
    private val favoritesStore = FavoritesStore(application)
    private val contactBook = AndroidContactBook(application)
    /**
     * Non-null while an observer is registered with the content resolver. registerContactsObserver
     * and unregisterContactsObserver use it as their guard, so neither of them registers twice or
     * unregisters twice.
     */
    private var contactsObserver: ContentObserver? = null
    /**
     * The pending debounced reload. Each contact change cancels it and starts a new one.
     */
    private var contactsReloadJob: Job? = null

    /**
     * At most one progress poll runs at a time, because startCallProgressPolling cancels the
     * previous job before it starts a new one. The call-ending paths cancel it as well.
     */
    private var callProgressJob: Job? = null
    /**
     * Invoked by clearActiveCallLocally only when that call actually removed the matching active
     * call from state.
     */
    var onActiveCallCleared: (() -> Unit)? = null
    /**
     * Passed to the recovery-reason check on each audio sample. stopAudioQualityPolling resets it
     * when resetGuardrail is set, which drops what was gathered for a previous call.
     */
    private val audioDelayGuardrail = AndroidCallAudioDelayGuardrail()
    private var audioQualityPollingJob: Job? = null
    /**
     * Names the call that the polling job samples. It stays set after the job ends, so the next
     * refresh can tell whether the guardrail still belongs to the same call.
     */
    private var audioQualityPollingCallId: String? = null
    /**
     * Set while a background rejoin runs because of audio delay. While it names a call, a
     * restored-media event for that call counts even if the call is not in the reconnecting state.
     */
    private var audioDelayRecoveryCallId: String? = null
    private var mediaRejoinJob: Job? = null
    /**
     * The rejoin job clears this id when it finishes. While the job runs, the id makes a second
     * request for the same call return early.
     */
    private var mediaRejoinCallId: String? = null
    private var mediaReconnectTimeoutJob: Job? = null
    /**
     * Works the same way as mediaRejoinCallId, but for the reconnect timeout job.
     */
    private var mediaReconnectTimeoutCallId: String? = null

    /**
     * Every write goes through update, getAndUpdate or compareAndSet, so concurrent IO coroutines
     * do not overwrite each other's changes.
     */
    internal val mutableState = MutableStateFlow(
        AppShellState(
            favorites = favoritesStore.load(),
        ),
    )
    val state: StateFlow<AppShellState> = mutableState.asStateFlow()
    /**
     * The route callback may fire before any call exists; with no active call the state is
     * returned unchanged, so routes are not stored. It is declared after the state it writes,
     * since the first callback may come while the view model is built.
     */
    internal val audioRouteController = AndroidAudioRouteController(application) { routes ->
        mutableState.update { state ->
            val activeCall = state.activeCall ?: return@update state
            state.copy(
                activeCall = activeCall.copy(availableAudioRoutes = routes),
            )
        }
        // Also resyncs the ringback, because updateProximityScreenState ends with
        // syncOutgoingRingbackState.
        updateProximityScreenState()
    }

    private companion object {
        const val LOG_TAG = "NSPAppViewModel"
    }

    // Subscribe to media interruption events as soon as the view model is created.
    init {
        // These are static hooks on the runtime. Assigning them here replaces any earlier handler,
        // and onCleared sets them back to null. Each event is handed to an IO coroutine instead of
        // being handled on the caller's thread.
        NspCallRuntime.onMediaInterrupted = { callId, reason ->
            viewModelScope.launch(Dispatchers.IO) { voiceTransportMediaInterrupted(callId, reason) }
        }
        NspCallRuntime.onMediaRestored = { callId ->
            viewModelScope.launch(Dispatchers.IO) { voiceTransportMediaRestored(callId) }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Collects settings preferences for as long as viewModelScope lives, giving each value
            // to a SettingsPreferencesCollector built on this view model.
            settingsStore.preferences.collect(SettingsPreferencesCollector(this@AppViewModel))
        }
        // The stored calls and messages are loaded first. The timelineChanged subscription below
        // then picks up later writes made elsewhere.
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            NspRuntimeEvents.timelineChanged.collect(LocalTimelineCollector(this@AppViewModel))
        }
        // Runs on the constructing thread. When access is granted it also registers the contacts
        // observer and starts an address book reload.
        refreshContactsAccess()
        viewModelScope.launch(Dispatchers.IO) {
            // A null config means the device has never enrolled; every field then falls back to
            // empty and the status becomes NotEnrolled. A revoked device keeps its backend URL and
            // pins but has blank credentials, so it reads as not enrolled too.
            val stored = configStore.current()
            // Example: a config that has a URL and pins but a blank token gives a non-null stored
            // and a null config. The URL and pins are filled in, deviceId stays empty, and the
            // status is NotEnrolled.
            val config = stored?.takeIf { it.deviceId.isNotBlank() && it.authToken.isNotBlank() }
            // Fill the enrollment from the stored config only while nothing has been entered yet.
            mutableState.update { current ->
                if (current.enrollment.backendBaseUrl.isNotBlank() || current.enrollment.enrollmentToken.isNotBlank()) {
                    // A URL or token entered before the config was read, whether typed or set by
                    // the debug bootstrap, is kept; only the loaded flag is set.
                    current.copy(hasLoadedEnrollment = true)
                } else {
                    // Stored pins are a list and are joined one per line for editing. pushMode is
                    // set to Polling on this path whatever was stored.
                    current.copy(
                        hasLoadedEnrollment = true,
                        enrollment = current.enrollment.copy(
                            backendBaseUrl = stored?.backendBaseUrl.orEmpty(),
                            deviceId = config?.deviceId.orEmpty(),
                            tlsPins = stored?.tlsPins?.joinToString("\n").orEmpty(),
                            pushMode = AndroidPushMode.Polling,
                            status = if (config == null) EnrollmentStatus.NotEnrolled else EnrollmentStatus.Enrolled,
                            message = if (config == null) "Устройство не зарегистрировано" else "Зарегистрировано",
                        ),
                    )
                }
            }
            // The listener starts only for an enrolled device, and only after the enrollment state
            // above has been published; so does the update check.
            if (config != null) {
                startNoGmsListener("stored config loaded")
                checkForAndroidAppUpdate()
            }
        }
    }

    /**
     * Runs only for a device with a non-blank deviceId, when no check is in flight and no release
     * has been found yet. Once update holds a release, this guard blocks any further check in this
     * view model.
     */
    fun checkForAndroidAppUpdate() {
        val current = mutableState.value
        if (current.enrollment.deviceId.isNotBlank() && !current.appUpdate.isChecking &&
            current.appUpdate.update == null
        ) {
            // Setting isChecking before the check is launched keeps a second call from starting
            // another one while this one runs, since the guard above reads it.
            mutableState.update {
                it.copy(appUpdate = it.appUpdate.copy(isChecking = true, errorMessage = null))
            }
            viewModelScope.launch(Dispatchers.IO) {
                // The checkForUpdate result is stored as it is. If it returns null, update stays
                // null and the guard stays open for a later check.
                runCatching { appUpdater.checkForUpdate() }
                    .onSuccess { release ->
                        mutableState.update {
                            it.copy(
                                appUpdate = it.appUpdate.copy(
                                    isChecking = false,
                                    update = release,
                                    errorMessage = null,
                                ),
                            )
                        }
                    }
                    .onFailure { error ->
                        Log.w(LOG_TAG, "android app update check failed: ${error.message}", error)
                        // errorMessage was already cleared when the check started, so a failure is
                        // logged and isChecking is dropped, but nothing is shown to the user.
                        mutableState.update {
                            it.copy(appUpdate = it.appUpdate.copy(isChecking = false))
                        }
                    }
            }
        }
    }

    /**
     * Does nothing when appUpdate has no visibleUpdate. install runs synchronously on the caller's
     * thread, so isInstalling is set and cleared within this one call.
     */
    fun installAndroidAppUpdate() {
        val update = mutableState.value.appUpdate.visibleUpdate ?: return
        mutableState.update {
            it.copy(appUpdate = it.appUpdate.copy(isInstalling = true, errorMessage = null))
        }
        runCatching {
            appUpdater.install(update.apkFile)
        }.onSuccess { result ->
            mutableState.update {
                // Started clears any earlier permission prompt. PermissionRequired stores the
                // returned intent together with a message, and
                // refreshAndroidAppUpdateInstallPermission clears that prompt later.
                when (result) {
                    AndroidAppUpdateInstallResult.Started -> {
                        it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, errorMessage = null, permissionIntent = null))
                    }
                    is AndroidAppUpdateInstallResult.PermissionRequired -> {
                        it.copy(
                            appUpdate = it.appUpdate.copy(
                                isInstalling = false,
                                errorMessage = "Разрешите NSP устанавливать обновления из этого источника",
                                permissionIntent = result.intent,
                            ),
                        )
                    }
                }
            }
        }.onFailure { error ->
            Log.e(LOG_TAG, "android app update install failed: ${error.message}", error)
            mutableState.update {
                it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, errorMessage = "Не удалось открыть установку обновления"))
            }
        }
    }

    fun dismissAndroidAppUpdate() {
        // Records the current release's versionCode as dismissed. update itself stays set, so the
        // guard in checkForAndroidAppUpdate still blocks a new check.
        val versionCode = mutableState.value.appUpdate.update?.versionCode
        mutableState.update {
            it.copy(appUpdate = it.appUpdate.copy(isInstalling = false, errorMessage = null, permissionIntent = null, dismissedVersionCode = versionCode))
        }
    }

    fun refreshAndroidAppUpdateInstallPermission() {
        // The prompt intent and its message are cleared only once canRequestPackageInstalls
        // reports true; otherwise state is left as it was.
        if (appUpdater.canRequestPackageInstalls()) {
            mutableState.update {
                it.copy(appUpdate = it.appUpdate.copy(errorMessage = null, permissionIntent = null))
            }
        }
    }

    fun selectTab(tab: AppTab) {
        // A hidden tab is not selected, but its refresh below still runs. Example: with
        // showsRecentsTab false, selectTab(Calls) leaves selectedTab unchanged and still calls
        // refreshRecentCalls.
        mutableState.update { state ->
            if (state.visibleTabs().contains(tab)) state.copy(selectedTab = tab) else state
        }
        when (tab) {
            AppTab.Calls -> refreshRecentCalls()
            AppTab.Messages -> refreshMessages()
            // Favorites and Contacts both re-check contacts access, which also reloads the address
            // book when access is granted.
            AppTab.Favorites,
            AppTab.Contacts -> refreshContactsAccess()
            AppTab.Keypad -> {
                refreshModemStatus()
                refreshWanStatus()
            }
            else -> Unit
        }
    }

    /**
     * Builds a provisional ringing call from the notification extras before the backend is asked.
     * refreshCallSession then replaces it with the backend snapshot, and progress polling keeps it
     * current after that.
     */
    fun openIncomingCallFromNotification(callId: String?, remoteNumber: String?) {
        val normalizedCallId = callId?.trim().orEmpty()
        // A blank or null id cannot be fetched or polled, so the Calls tab is shown with an error
        // instead.
        if (normalizedCallId.isBlank()) {
            mutableState.update { it.copy(selectedTab = AppTab.Calls, lastError = "В уведомлении нет call session id") }
            return
        }
        mutableState.update { state ->
            state.copy(
                selectedTab = AppTab.Keypad,
                activeCall = ActiveCallState(
                    id = normalizedCallId,
                    direction = "incoming",
                    remoteNumber = remoteNumber?.trim().orEmpty(),
                    state = "ringing",
                    statusMessage = "Входящий вызов",
                ),
            )
        }
        Log.i(LOG_TAG, "open incoming call from notification id=$normalizedCallId remote=${remoteNumber ?: ""}")
        refreshCallSession(normalizedCallId)
        startCallProgressPolling(normalizedCallId)
    }

    fun acceptActiveCall() {
        val callId = mutableState.value.activeCall?.id ?: return
        // The busy flag is set on the caller's thread before the IO work starts. The update inside
        // runCatching changes only the status text.
        updateActiveCall { it.copy(isBusy = true, statusMessage = "Ответ на вызов...") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                mutableState.update { state ->
                    state.copy(
                        activeCall = state.activeCall?.copy(
                            isBusy = true,
                            statusMessage = "Подключение голосового канала...",
                        ),
                    )
                }
                // The snapshot returned here replaces the provisional call. Any exception thrown
                // here lands in onFailure.
                NspCallRuntime.acceptIncomingCall(getApplication(), callId)
            }
                .onSuccess { session ->
                    Log.i(LOG_TAG, "accept call session success id=${session.id} state=${session.state}")
                    upsertRecentCall(session)
                    // As the notification's own answer does: Telecom is marked active and the
                    // ringing notification is removed.
                    NspTelecomBridge.setActive(callId)
                    NspCallActionService.cancelIncomingNotification(getApplication(), callId)
                    // Choices made while the call was ringing are carried over onto the snapshot:
                    // route, last DTMF digit, mute and start time. The route defaults to Earpiece.
                    // Example: with no earlier start time and an active snapshot, the start time
                    // becomes now.
                    mutableState.update { state ->
                        state.copy(
                            selectedTab = AppTab.Keypad,
                            activeCall = session.toActiveCallState(session.statusText()).copy(
                                selectedAudioRoute = state.activeCall?.selectedAudioRoute ?: AndroidAudioRoute.Earpiece,
                                availableAudioRoutes = audioRouteController.availableRoutes(),
                                lastDtmfDigit = state.activeCall?.lastDtmfDigit,
                                isMicrophoneMuted = state.activeCall?.isMicrophoneMuted == true,
                                activeStartedAtMillis = state.activeCall?.activeStartedAtMillis
                                    ?: session.activeStartedAtMillis()
                            ),
                        )
                    }
                    updateProximityScreenState()
                    startCallProgressPolling(session.id)
                    refreshAudioQualityPolling()
                }
                .onFailure { error ->
                    Log.e(LOG_TAG, "accept call session failed id=$callId err=${error.message}", error)
                    // On failure, local media and proximity are shut down and the backend hang-up
                    // runs in its own coroutine. activeCall is kept with an error message, so the
                    // call stays on screen instead of being cleared.
                    NspCallRuntime.closeMedia(callId)
                    proximityScreenController.setEnabled(false)
                    viewModelScope.launch(Dispatchers.IO) {
                        acceptActiveCallHangup(callId)
                    }
                    updateActiveCall {
                        it.copy(
                            isBusy = false,
                            statusMessage = "Ошибка ответа",
                            errorMessage = error.message ?: "Не удалось ответить на вызов",
                        )
                    }
                }
        }
    }

    fun rejectActiveCall() {
        // ::rejectActiveCall resolves to a function that matches finishActiveCall's
        // (HttpBackendClient, String) action type, not to this no-argument method.
        finishActiveCall(
            actionMessage = "Отклонение вызова...",
            action = ::rejectActiveCall,
        )
    }

    fun hangupActiveCall() {
        // Same pattern as rejectActiveCall, with the hang-up action resolved from the expected
        // function type.
        finishActiveCall(
            actionMessage = "Завершение вызова...",
            action = ::hangupActiveCall,
        )
    }

    fun sendActiveCallDtmf(digit: String) {
        val callId = mutableState.value.activeCall?.id ?: return
        // Only the first character after trimming is sent. Example: " 5# " trims to "5#" and sends
        // "5". Blank input sends nothing.
        val normalizedDigit = digit.trim().take(1)
        if (normalizedDigit.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().sendCallSessionDtmf(callId, normalizedDigit)
            }.onSuccess {
                Log.i(LOG_TAG, "dtmf sent id=$callId digit=$normalizedDigit")
                // On success, lastDtmfDigit is recorded and any earlier error is cleared. This
                // writes state directly, so syncOutgoingRingbackState is not run.
                mutableState.update { current ->
                    val activeCall = current.activeCall
                    current.copy(
                        activeCall = activeCall?.copy(
                            errorMessage = null,
                            lastDtmfDigit = normalizedDigit,
                        ),
                    )
                }
            }.onFailure { error ->
                Log.e(LOG_TAG, "dtmf failed id=$callId err=${error.message}", error)
                updateActiveCall { current ->
                    current.copy(errorMessage = error.message ?: "Не удалось отправить DTMF")
                }
            }
        }
    }

    fun startOutgoingCall(number: String) {
        val trimmedNumber = number.sanitizedDialString()
        if (trimmedNumber.isBlank()) {
            mutableState.update { current ->
                current.copy(lastError = "Номер для вызова пустой")
            }
            return
        }
        // The provisional call gets an id of the form outgoing:<millis> until a snapshot arrives
        // with the session id.
        mutableState.update { current ->
            current.copy(
                selectedTab = AppTab.Keypad,
                activeCall = ActiveCallState(
                    id = "outgoing:${System.currentTimeMillis()}",
                    direction = "outgoing",
                    remoteNumber = trimmedNumber,
                    state = "dialing",
                    statusMessage = "Набор",
                ),
            )
        }
        // Starts the ringback for the dialing state before any network work begins.
        syncOutgoingRingbackState()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // onCreated passes each created snapshot to an AppViewModelOutgoingCallSession
                // built on this view model, before startOutgoingCall returns.
                NspCallRuntime.startOutgoingCall(
                    context = getApplication(),
                    remoteNumber = trimmedNumber,
                    onCreated = { snapshot -> AppViewModelOutgoingCallSession(this@AppViewModel)(snapshot) },
                )
            }.onSuccess { snapshot ->
                Log.i(
                    LOG_TAG,
                    "outgoing call session success id=${snapshot.id} state=${snapshot.state}",
                )
                upsertRecentCall(snapshot)
                // A call that ended while its media joined is cleared, as the progress poll clears
                // it, and is never written back as active.
                if (snapshot.isTerminalCallState()) {
                    clearActiveCallLocally(snapshot.id, DisconnectCause.REMOTE, snapshot.endReason)
                    return@onSuccess
                }
                mutableState.update { current ->
                    val activeCall = current.activeCall
                    // Keep a call that has already progressed further than this snapshot
                    if (
                        activeCall?.id == snapshot.id &&
                        activeCall.state.callStateProgressRank() > snapshot.state.callStateProgressRank()
                    ) {
                        // Example: if the progress poll has already set the call to active (rank
                        // 40) and this snapshot reports ringing (rank 10), the active call is kept
                        // and only lastError is cleared.
                        return@update current.copy(lastError = null)
                    }
                    // Otherwise the snapshot replaces the current call, which also swaps the local
                    // outgoing:<millis> id for the snapshot id. Mute defaults to false and the
                    // route to Earpiece.
                    current.copy(
                        selectedTab = AppTab.Keypad,
                        activeCall = snapshot.toActiveCallState(snapshot.statusText()).copy(
                            selectedAudioRoute = activeCall?.selectedAudioRoute ?: AndroidAudioRoute.Earpiece,
                            availableAudioRoutes = audioRouteController.availableRoutes(),
                            isMicrophoneMuted = activeCall?.isMicrophoneMuted ?: false,
                            activeStartedAtMillis = activeCall?.activeStartedAtMillis
                                ?: snapshot.activeStartedAtMillis(),
                        ),
                        lastError = null,
                    )
                }
                updateProximityScreenState()
                refreshAudioQualityPolling()
            }.onFailure { error ->
                Log.e(
                    LOG_TAG,
                    "outgoing call session failed number=$trimmedNumber err=${error.message}",
                    error,
                )
                // The provisional call is dropped directly, not through clearActiveCallLocally. No
                // Telecom disconnect, media close or onActiveCallCleared runs on this path.
                callProgressJob?.cancel()
                proximityScreenController.setEnabled(false)
                mutableState.update { current ->
                    current.copy(
                        activeCall = null,
                        lastError = error.message ?: "Исходящий вызов не удался",
                    )
                }
                // Runs after activeCall is null, so it stops the ringback.
                syncOutgoingRingbackState()
            }
        }
    }

    /**
     * Shows local data at once, then reconciles pending events with the backend and loads again.
     * If the reconcile fails, the first load stays in place.
     */
    fun refreshRecentCalls() {
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                PendingEventSyncer(getApplication()).reconcileAll()
            }.onSuccess {
                loadLocalTimeline()
            }.onFailure { error ->
                Log.w(LOG_TAG, "recents pending-event reconcile failed: ${error.message}", error)
            }
        }
    }

    /**
     * Same sequence as refreshRecentCalls; only the log message differs.
     */
    fun refreshMessages() {
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                PendingEventSyncer(getApplication()).reconcileAll()
            }.onSuccess {
                loadLocalTimeline()
            }.onFailure { error ->
                Log.w(LOG_TAG, "messages pending-event reconcile failed: ${error.message}", error)
            }
        }
    }

    fun deleteRecentCalls(ids: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // deleteCalls returns the remaining list, which replaces recentCalls.
            val calls = localTimelineStore.deleteCalls(ids)
            mutableState.update { it.copy(recentCalls = calls) }
        }
    }

    fun sendSMS(remoteNumber: String, body: String) {
        // The number goes through sanitizedDialString and the body is trimmed. Both must be
        // non-blank after that.
        val normalizedNumber = remoteNumber.sanitizedDialString()
        val trimmedBody = body.trim()
        if (normalizedNumber.isBlank() || trimmedBody.isBlank()) {
            mutableState.update {
                it.copy(
                    lastError = "\u041d\u043e\u043c\u0435\u0440 \u0438 \u0442\u0435\u043a\u0441\u0442 SMS \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b",
                )
            }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The backend's reply becomes an SMSRecord. upsertMessage stores it and returns
                // the list that replaces recentMessages.
                SMSRecord.fromSnapshot(backendClient().sendSMS(normalizedNumber, trimmedBody))
            }.onSuccess { record ->
                val messages = localTimelineStore.upsertMessage(record)
                mutableState.update { it.copy(recentMessages = messages, lastError = null) }
            }.onFailure { error ->
                Log.e(LOG_TAG, "send sms failed number=$normalizedNumber err=${error.message}", error)
                mutableState.update {
                    it.copy(
                        lastError = error.message
                            ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS",
                    )
                }
            }
        }
    }

    fun deleteSMS(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // deleteMessage returns the remaining messages, which replace recentMessages.
            val messages = localTimelineStore.deleteMessage(id)
            mutableState.update { it.copy(recentMessages = messages) }
        }
    }

    fun deleteSMSConversation(remoteNumber: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Removes every stored message that the store matches to this number, and shows what
            // remains.
            val messages = localTimelineStore.deleteConversation(remoteNumber)
            mutableState.update { it.copy(recentMessages = messages) }
        }
    }

    fun setActiveCallAudioRoute(route: AndroidAudioRoute) {
        // setRoute runs even when there is no active call, but state only changes while a call
        // exists.
        val applied = audioRouteController.setRoute(route)
        mutableState.update { state ->
            state.copy(
                activeCall = state.activeCall?.let { call ->
                    call.copy(
                        // Keep the previous route when the controller refused the switch.
                        selectedAudioRoute = if (applied) route else call.selectedAudioRoute,
                        availableAudioRoutes = audioRouteController.availableRoutes(),
                    )
                },
            )
        }
        updateProximityScreenState()
    }

    fun toggleActiveCallMicrophoneMute() {
        val callId = mutableState.value.activeCall?.id ?: return
        // The toggled value is computed once from state. It is given to both the audio route
        // controller and the call runtime before it is stored.
        val muted = !(mutableState.value.activeCall?.isMicrophoneMuted ?: false)
        audioRouteController.setMicrophoneMuted(muted)
        NspCallRuntime.setMicrophoneMuted(callId, muted)
        mutableState.update { state ->
            state.copy(activeCall = state.activeCall?.copy(isMicrophoneMuted = muted))
        }
    }

    fun lookupContactNameForNumber(number: String): String? {
        // The first match in addressBook order wins. A contact qualifies when any of its numbers,
        // raw or normalized, gives the same phoneLookupKey as the query and its display name is
        // not blank. With no key or no match, the system contact lookup decides.
        val lookupKey = phoneLookupKey(number)
        if (lookupKey.isNotBlank()) {
            val name = mutableState.value.addressBook.firstNotNullOfOrNull { contact ->
                contact.takeIf { candidate ->
                    candidate.phoneNumbers.any { phone ->
                        phoneLookupKey(phone.phoneNumber) == lookupKey ||
                            phoneLookupKey(phone.normalizedNumber) == lookupKey
                    }
                }?.displayName?.takeIf { it.isNotBlank() }
            }
            if (name != null) {
                return name
            }
        }
        // Fall back to the system contacts when the in-app address book has no match.
        return AndroidContactLookup(getApplication<Application>()).displayNameForPhoneNumber(number)
    }

    fun lookupContactForNumber(number: String): ResolvedAndroidContact? =
        AndroidContactLookup(getApplication<Application>()).resolvePhoneNumber(number)

    fun updateBackendBaseUrl(value: String) {
        // These field setters only edit the enrollment input in state. Nothing is saved until
        // enrollDevice or checkEnrollment runs.
        mutableState.updateEnrollment { it.copy(backendBaseUrl = value) }
    }

    fun updateEnrollmentToken(value: String) {
        mutableState.updateEnrollment { it.copy(enrollmentToken = value) }
    }

    fun updateEnrollmentKitId(value: String) {
        mutableState.updateEnrollment { it.copy(enrollmentKitId = value) }
    }

    fun updateTlsPins(value: String) {
        mutableState.updateEnrollment { it.copy(tlsPins = value) }
    }

    fun applyDebugEnrollmentBootstrap(
        backendBaseUrl: String?,
        enrollmentToken: String?,
        tlsPins: String?,
        pushMode: String?,
        autoEnroll: Boolean,
    ) {
        // Does nothing when both URL and token are missing.
        if (backendBaseUrl.isNullOrBlank() && enrollmentToken.isNullOrBlank()) {
            return
        }
        mutableState.update { state ->
            // Blank values keep the currently configured backend URL and token.
            val baseUrl = backendBaseUrl?.trim().orEmpty().ifBlank { state.enrollment.backendBaseUrl }
            val token = enrollmentToken?.trim().orEmpty().ifBlank { state.enrollment.enrollmentToken }
            // Unlike the URL and token, tlsPins is not kept when blank: null or blank input
            // empties it. Status is reset to NotEnrolled, so a later enroll starts from scratch.
            state.copy(
                enrollment = state.enrollment.copy(
                    backendBaseUrl = baseUrl,
                    enrollmentToken = token,
                    tlsPins = tlsPins?.trim().orEmpty(),
                    pushMode = AndroidPushMode.Polling,
                    status = EnrollmentStatus.NotEnrolled,
                    message = "Debug bootstrap \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d",
                ),
            )
        }
        if (autoEnroll) {
            // With autoEnroll set, the same checks as a manual enroll apply, including the Kit ID
            // rule in enrollDevice.
            enrollDevice()
        }
    }

    /**
     * Re-checks an enrolled device with the backend: its device policy is synced again and no new
     * registration is made.
     */
    fun checkEnrollment() {
        mutableState.updateEnrollment {
            it.copy(status = EnrollmentStatus.InProgress, message = "Синхронизация устройства...")
        }
        // The sync sets Enrolled on success. On failure it sets Failed, unless the device was
        // revoked, in which case the revocation teardown writes its own status.
        viewModelScope.launch(Dispatchers.IO) { syncDevicePolicyInBackground() }
    }

    fun enrollDevice() {
        // The enrollment input is read once here and passed on, so edits made while registration
        // runs do not change what is sent.
        val enrollment = mutableState.value.enrollment
        // A device that is already enrolled and has no token entered is re-checked instead of
        // registered again.
        if (enrollment.deviceId.isNotBlank() && enrollment.enrollmentToken.isBlank()) {
            checkEnrollment()
            return
        }
        val canEnroll =
            enrollment.backendBaseUrl.isNotBlank() &&
                enrollment.enrollmentToken.isNotBlank() &&
                (KitBootstrapResolver.isResolverToken(enrollment.enrollmentToken) || enrollment.enrollmentKitId.isNotBlank())
        // Example: URL and token filled, a token that is not a resolver token and a blank Kit ID
        // give canEnroll false and a Failed status. A resolver token needs no Kit ID.
        if (!canEnroll) {
            mutableState.updateEnrollment {
                it.copy(status = EnrollmentStatus.Failed, message = "Нужны endpoint, Kit ID и Kit Password")
            }
            return
        }

        mutableState.updateEnrollment {
            it.copy(status = EnrollmentStatus.InProgress, message = "Регистрация устройства...")
        }
        // enrollDeviceFrom sends every failure from resolution, registration or saving into the
        // Failed status, so the status always ends as either Enrolled or Failed.
        viewModelScope.launch(Dispatchers.IO) { enrollDeviceFrom(enrollment) }
    }

    /**
     * Reports pending-event sync through the enrollment status fields. Success sets Enrolled and
     * reloads the timeline; failure sets Failed with the error text.
     */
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
            // The listener service is stopped before the config is cleared. Enrollment is then
            // replaced by a fresh EnrollmentState that carries only a message, so every other
            // field takes its default.
            NoGmsCallListenerService.stop(getApplication())
            configStore.clear()
            mutableState.update {
                it.copy(
                    enrollment = EnrollmentState(message = "Локальная конфигурация очищена"),
                )
            }
        }
    }

    fun updateSettingsPreference(
        preference: AndroidSettingsPreference,
        value: Boolean,
    ) {
        // State changes at once on the caller's thread, and the value is persisted afterwards on
        // IO.
        mutableState.update { current ->
            when (preference) {
                AndroidSettingsPreference.HideSmsBody -> current.copy(smsNotificationsHideMessageBody = value)
                AndroidSettingsPreference.SilenceUnknownCallers -> current.copy(silenceUnknownCallers = value)
                AndroidSettingsPreference.ShowFavoritesTab ->
                    current.copy(showsFavoritesTab = value).withVisibleSelectedTab()
                AndroidSettingsPreference.ShowRecentsTab -> current.copy(showsRecentsTab = value).withVisibleSelectedTab()
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsStore.setBoolean(preference.settingsKey, value)
            // knownLookupKeys is empty unless unknown callers are silenced, so this switch changes
            // what the policy sync sends, and the policy is synced again.
            if (preference == AndroidSettingsPreference.SilenceUnknownCallers) {
                syncDevicePolicyInBackground()
            }
        }
    }

    fun refreshSettingsSnapshot() {
        // A non-blank device id is taken to mean that a backend client can be built.
        val hasBackendClient = mutableState.value.enrollment.deviceId.isNotBlank()
        mutableState.update { it.copy(lastError = null) }
        viewModelScope.launch(Dispatchers.IO) {
            // The caller-id snapshot comes from the role manager and needs no backend, so it is
            // stored on every branch.
            val callerIdSnapshot = readCallerIdSnapshot()
            if (!hasBackendClient) {
                mutableState.update { it.copy(callerIdSnapshot = callerIdSnapshot) }
                return@launch
            }
            // backendClient() throws when the device is not registered; the reason is reported.
            val clientResult = runCatching { backendClient() }
            val client = clientResult.getOrNull()
            if (client == null) {
                val message = clientResult.exceptionOrNull()?.message ?: "Устройство не зарегистрировано"
                mutableState.update {
                    it.copy(
                        callerIdSnapshot = callerIdSnapshot,
                        lastError = message,
                    )
                }
                return@launch
            }
            // Calls the three-argument refreshSettingsSnapshot with the client, not this method
            // again.
            refreshSettingsSnapshot(this@AppViewModel, client, callerIdSnapshot)
        }
    }

    fun refreshModemStatus() {
        // Clearing modemControlStatus here drops the message of any earlier control action once a
        // refresh begins.
        mutableState.update { it.copy(isLoadingModemStatus = true, modemControlStatus = null) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().getModemStatus() }
                .onSuccess { status ->
                    mutableState.update {
                        it.copy(
                            isLoadingModemStatus = false,
                            modemStatus = status,
                            lastError = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "refresh_modem_status")) {
                        return@onFailure
                    }
                    mutableState.update {
                        it.copy(
                            isLoadingModemStatus = false,
                            lastError = error.message ?: "Не удалось получить состояние модема",
                        )
                    }
                }
        }
    }

    fun controlModem(action: ModemControlAction) {
        // The progress text comes from modemActionProgress and stays until the command finishes.
        mutableState.update {
            it.copy(
                isPerformingModemAction = true,
                modemControlStatus = modemActionProgress(action),
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().controlModem(action) }
                .onSuccess {
                    mutableState.update {
                        it.copy(
                            isPerformingModemAction = false,
                            modemControlStatus = modemActionSuccess(action),
                            lastError = null,
                        )
                    }
                    // As with WAN control, this refresh clears modemControlStatus, so the success
                    // text set just above lasts only until the refresh starts.
                    refreshModemStatus()
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "control_modem")) {
                        return@onFailure
                    }
                    // The raw error message, which may be null, replaces the progress text.
                    mutableState.update {
                        it.copy(
                            isPerformingModemAction = false,
                            modemControlStatus = error.message,
                            lastError = error.message ?: "Команда модема не выполнена",
                        )
                    }
                }
        }
    }

    fun refreshModemSchedule() {
        // Unlike the status refresh, this leaves modemControlStatus untouched.
        mutableState.update { it.copy(isLoadingModemSchedule = true) }
        viewModelScope.launch(Dispatchers.IO) {
            // A revoked device skips the error write here, as in the status refresh.
            runCatching { backendClient().getModemSchedule() }
                .onSuccess { schedule ->
                    mutableState.update {
                        it.copy(
                            isLoadingModemSchedule = false,
                            modemSchedule = schedule,
                            lastError = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "refresh_modem_schedule")) {
                        return@onFailure
                    }
                    mutableState.update {
                        it.copy(
                            isLoadingModemSchedule = false,
                            lastError = error.message ?: "Не удалось получить расписание модема",
                        )
                    }
                }
        }
    }

    /**
     * The backend's response, not the request, becomes modemSchedule. The modem status is
     * refreshed afterwards.
     */
    fun updateModemSchedule(schedule: ModemScheduleRequest) {
        mutableState.update {
            it.copy(
                isSavingModemSchedule = true,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().updateModemSchedule(schedule)
            }.onSuccess { response ->
                mutableState.update {
                    it.copy(
                        modemSchedule = response,
                        isSavingModemSchedule = false,
                        lastError = null,
                    )
                }
                refreshModemStatus()
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "update_modem_schedule")) {
                    mutableState.update {
                        it.copy(
                            isSavingModemSchedule = false,
                            lastError = error.message ?: "Не удалось сохранить расписание",
                        )
                    }
                }
            }
        }
    }

    fun refreshWanStatus() {
        // Clearing wanControlStatus here drops any earlier action result or progress text whenever
        // a refresh begins.
        mutableState.update {
            it.copy(
                isLoadingWanStatus = true,
                wanControlStatus = null,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Same result handling as the modem status refresh: a revoked device is left to
                // the teardown.
                backendClient().getWanStatus()
            }.onSuccess { response ->
                mutableState.update {
                    it.copy(
                        wanStatus = response,
                        isLoadingWanStatus = false,
                        lastError = null,
                    )
                }
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "refresh_wan_status")) {
                    mutableState.update {
                        it.copy(
                            isLoadingWanStatus = false,
                            lastError = error.message ?: "Не удалось получить состояние WAN",
                        )
                    }
                }
            }
        }
    }

    fun controlWan(action: WanControlAction) {
        mutableState.update {
            it.copy(
                isPerformingWanAction = true,
                wanControlStatus = wanActionProgress(action),
            )
        }

        // Same flow as controlModem, using the WAN texts and the WAN flags.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().controlWan(action)
            }.onSuccess { result ->
                mutableState.update {
                    it.copy(
                        isPerformingWanAction = false,
                        wanControlStatus = wanActionSuccess(action),
                        lastError = null,
                    )
                }
                // Refreshing WAN status clears wanControlStatus, so the success message set just
                // above is wiped once this refresh starts.
                refreshWanStatus()
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "control_wan")) {
                    mutableState.update {
                        it.copy(
                            isPerformingWanAction = false,
                            wanControlStatus = error.message,
                            lastError = error.message ?: "Команда WAN не выполнена",
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads only the local role state; no backend call is made.
     */
    fun refreshCallerIdStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val snapshot = readCallerIdSnapshot()
            mutableState.update {
                it.copy(callerIdSnapshot = snapshot)
            }
        }
    }

    fun addBlockedNumber(number: String) {
        // Validation uses the normalized form. The store then receives the trimmed input as typed,
        // together with the lookup key of the normalized form, and the device policy is synced
        // afterwards.
        val normalized = normalizedPhoneNumber(number)
        if (normalized.isBlank()) {
            mutableState.update { it.copy(lastError = "Номер блокировки пустой") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsStore.addBlockedNumber(number.trim(), phoneLookupKey(normalized))
            syncDevicePolicyInBackground()
        }
    }

    fun removeBlockedNumber(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // After removal the device policy is synced, so the backend gets the shorter list.
            settingsStore.removeBlockedNumber(id)
            syncDevicePolicyInBackground()
        }
    }

    fun clearLastError() {
        mutableState.update { it.copy(lastError = null) }
    }

    fun clearAuthorizationRevocationNotice() {
        mutableState.update { it.copy(authorizationRevocationMessage = null) }
    }

    fun refreshContactsAccess() {
        // Access is read synchronously on the caller's thread. Losing access unregisters the
        // observer but leaves the loaded addressBook as it is; reloadAddressBook is the path that
        // empties it.
        val state = contactBook.accessState()
        mutableState.update { it.copy(contactsAccessState = state) }
        if (state == ContactsAccessState.Authorized) {
            registerContactsObserver()
            reloadAddressBook()
        } else {
            unregisterContactsObserver()
        }
    }

    fun reloadAddressBook() {
        // Checks access again on IO. Without access, addressBook is emptied and the observer is
        // removed.
        viewModelScope.launch(Dispatchers.IO) {
            val state = contactBook.accessState()
            val contacts = if (state == ContactsAccessState.Authorized) {
                registerContactsObserver()
                contactBook.loadAll()
            } else {
                unregisterContactsObserver()
                emptyList()
            }
            mutableState.update {
                it.copy(
                    contactsAccessState = state,
                    addressBook = contacts,
                )
            }
        }
    }

    private fun registerContactsObserver() {
        if (contactsObserver != null) return
        // The handler ties observer callbacks to the main looper.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                scheduleContactsReload()
            }
        }
        contactsObserver = observer
        val resolver = getApplication<Application>().contentResolver
        runCatching {
            // Observes both the contacts table and the data table, including descendants, so
            // changes to names and to numbers both reach scheduleContactsReload.
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
            resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, observer)
        }.onFailure { throwable ->
            contactsObserver = null
            Log.w(LOG_TAG, "contacts observer registration failed: ${throwable.message}", throwable)
        }
    }

    private fun unregisterContactsObserver() {
        val observer = contactsObserver ?: return
        // The field is cleared before unregistering, so even a failed unregister leaves the view
        // model treating the observer as gone.
        contactsObserver = null
        runCatching {
            getApplication<Application>().contentResolver.unregisterContentObserver(observer)
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "contacts observer unregister failed: ${throwable.message}", throwable)
        }
    }

    private fun scheduleContactsReload() {
        // Example: three changes 100 ms apart cancel two pending jobs, and a single reload runs
        // 300 ms after the last change.
        contactsReloadJob?.cancel()
        contactsReloadJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce bursts of contact change notifications.
            delay(300)
            val state = contactBook.accessState()
            val contacts = if (state == ContactsAccessState.Authorized) contactBook.loadAll() else emptyList()
            mutableState.update {
                it.copy(
                    contactsAccessState = state,
                    addressBook = contacts,
                )
            }
        }
    }

    override fun onCleared() {
        // Jobs in viewModelScope end along with the scope. These calls also stop what lives
        // outside it: the static runtime hooks, the content observer, the audio route controller
        // and the ringback player.
        unregisterContactsObserver()
        contactsReloadJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId = null)
        NspCallRuntime.onMediaInterrupted = null
        NspCallRuntime.onMediaRestored = null
        audioRouteController.release()
        outgoingRingbackPlayer.stop()
        super.onCleared()
    }

    fun addFavorite(contact: AddressBookContact, phone: ContactPhone) {
        val favorite = FavoriteContact(
            contact.id,
            contact.displayName,
            phone.phoneNumber,
            phone.normalizedNumber,
            phone.label,
        )
        mutableState.update { state ->
            if (state.favorites.any { it.id == favorite.id }) {
                state
            } else {
                val nextFavorites = state.favorites + favorite
                favoritesStore.save(nextFavorites)
                state.copy(favorites = nextFavorites)
            }
        }
    }

    fun removeFavorite(favorite: FavoriteContact) {
        mutableState.update { state ->
            val nextFavorites = state.favorites.filterNot { it.id == favorite.id }
            // A removal is detected by the list getting shorter, and only then is the list saved.
            if (nextFavorites.size == state.favorites.size) {
                state
            } else {
                favoritesStore.save(nextFavorites)
                state.copy(favorites = nextFavorites)
            }
        }
    }

    fun moveFavorite(fromIndex: Int, toIndex: Int) {
        // Example: favorites [A, B, C] with moveFavorite(0, 2) removes A, then inserts it at 2,
        // giving [B, C, A]. An out-of-range index leaves the list unchanged and unsaved.
        if (fromIndex == toIndex) return
        mutableState.update { state ->
            val mutable = state.favorites.toMutableList()
            if (fromIndex !in mutable.indices || toIndex !in mutable.indices) return@update state
            val item = mutable.removeAt(fromIndex)
            mutable.add(toIndex, item)
            favoritesStore.save(mutable)
            state.copy(favorites = mutable)
        }
    }

    fun isFavorite(contactId: String, normalizedNumber: String): Boolean {
        // Contact id and normalized number must both match, so another number of the same contact
        // is not counted as a favorite.
        return mutableState.value.favorites.any {
            it.contactId == contactId && it.normalizedNumber == normalizedNumber
        }
    }

    fun resolvedFavorite(favorite: FavoriteContact): ResolvedContact {
        // Both lookups resolve against the in-memory address book as it is at the time of the
        // call.
        return contactBook.resolvedFavorite(favorite, mutableState.value.addressBook)
    }

    fun favoriteLabel(favorite: FavoriteContact): String {
        return contactBook.label(favorite, mutableState.value.addressBook)
    }

    /**
     * Fetches the backend snapshot once. A terminal state clears the call, and a snapshot for a
     * different call is ignored. Otherwise the snapshot is merged with the local route, mute, DTMF
     * and start-time values.
     */
    private fun refreshCallSession(callId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().getCallSession(callId) }
                .onSuccess { snapshot ->
                    Log.i(LOG_TAG, "refresh call session success id=${snapshot.id} state=${snapshot.state}")
                    upsertRecentCall(snapshot)
                    if (snapshot.isTerminalCallState()) {
                        clearActiveCallLocally(callId, DisconnectCause.REMOTE, snapshot.endReason)
                        return@onSuccess
                    }
                    mutableState.update { state ->
                        val existing = state.activeCall
                        if (existing?.id != snapshot.id) {
                            state
                        } else {
                            val mapped = snapshot.toActiveCallState(snapshot.statusText())
                                .preservingMediaReconnect(existing)
                            state.copy(
                                activeCall = mapped.copy(
                                    selectedAudioRoute = existing.selectedAudioRoute,
                                    availableAudioRoutes = audioRouteController.availableRoutes(),
                                    lastDtmfDigit = existing.lastDtmfDigit,
                                    isMicrophoneMuted = existing.isMicrophoneMuted,
                                    activeStartedAtMillis = existing.activeStartedAtMillis ?: snapshot.activeStartedAtMillis(),
                                ),
                            )
                        }
                    }
                    updateProximityScreenState()
                    refreshAudioQualityPolling()
                }
                .onFailure { error ->
                    Log.e(LOG_TAG, "refresh call session failed id=$callId err=${error.message}", error)
                    // A 404 that carries the no-rows text means the backend no longer has the
                    // session, and it is handled like a remote hang-up. Any other error only
                    // changes the status text.
                    if (error.isMissingCallSession()) {
                        clearActiveCallLocally(callId, DisconnectCause.REMOTE, "remote ended")
                    } else {
                        updateActiveCall {
                            it.copy(statusMessage = error.message ?: "Не удалось обновить состояние вызова")
                        }
                    }
                }
        }
    }

    internal fun startCallProgressPolling(callId: String) {
        // Replaces any running progress poll. The loop itself is AppViewModelCallProgressPolling,
        // which is given this view model.
        callProgressJob?.cancel()
        callProgressJob = viewModelScope.launch(Dispatchers.IO) {
            AppViewModelCallProgressPolling(callId, this@AppViewModel)()
        }
    }

    internal fun refreshAudioQualityPolling() {
        // Called after call-state changes. It stops sampling when the call is gone or not in a
        // sampled phase, leaves a running job for the same call alone, and otherwise starts a new
        // job.
        val activeCall = mutableState.value.activeCall
        if (activeCall == null ||
            !shouldSampleAndroidCallAudioQuality(
                expectedCallId = activeCall.id,
                currentCallId = activeCall.id,
                currentCallState = activeCall.state,
                currentPhaseName = activeCall.mediaPhaseName(),
            )
        ) {
            // The guardrail and recovery id are reset when the call is gone, has changed, or is
            // held or waiting. In any other unsampled phase of the same call, only the job stops.
            stopAudioQualityPolling(resetGuardrail = activeCall == null || audioQualityPollingCallId != activeCall.id || activeCall.state in setOf("held", "waiting"))
            return
        }
        if (audioQualityPollingJob?.isActive == true && audioQualityPollingCallId == activeCall.id) {
            return
        }
        // Resets only when the previous polling id belongs to another call; restarting for the
        // same call keeps the guardrail.
        stopAudioQualityPolling(resetGuardrail = audioQualityPollingCallId != null && audioQualityPollingCallId != activeCall.id)
        audioQualityPollingCallId = activeCall.id
        audioQualityPollingJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                pollAndroidCallAudioQuality(activeCall.id)
            } finally {
                // On exit, the handle is cleared only while the polling id still names this call.
                if (audioQualityPollingCallId == activeCall.id) {
                    audioQualityPollingJob = null
                }
            }
        }
    }

    private suspend fun pollAndroidCallAudioQuality(callId: String) {
        // One pass per sample interval. It stops once the call changes or leaves a sampled phase,
        // and it takes a quality snapshot. If androidShouldRestoreCallFromAudioQuality approves,
        // the call is marked restored. Otherwise the guardrail's delay reason goes to the recovery
        // router, which picks a visible reconnect, a background rejoin or nothing.
        while (true) {
            val activeCall = mutableState.value.activeCall
            if (activeCall == null ||
                !shouldSampleAndroidCallAudioQuality(
                    expectedCallId = callId,
                    currentCallId = activeCall.id,
                    currentCallState = activeCall.state,
                    currentPhaseName = activeCall.mediaPhaseName(),
                )
            ) {
                return
            }
            // A failed sample becomes null and is still passed on, so the decision helpers judge
            // with no snapshot.
            val snapshot = runCatching {
                NspCallRuntime.audioQualitySnapshot(callId)
            }.onFailure { throwable ->
                Log.d(LOG_TAG, "audio quality sample failed id=$callId err=${throwable.message}", throwable)
            }.getOrNull()
            // State is read again after sampling, so the decisions below see the current call and
            // not the one checked at the top of the loop.
            val currentCall = mutableState.value.activeCall
            if (androidShouldRestoreCallFromAudioQuality(
                    expectedCallId = callId,
                    currentCallId = currentCall?.id,
                    currentCallState = currentCall?.state,
                    currentPhaseName = currentCall?.mediaPhaseName().orEmpty(),
                    snapshot = snapshot,
                )
            ) {
                Log.i(LOG_TAG, "audio quality restored media id=$callId ${snapshot?.redactedLogFields().orEmpty()}")
                handleVoiceTransportMediaRestored(callId)
                delay(AUDIO_QUALITY_SAMPLE_INTERVAL_MS)
                continue
            }
            val delayReason = androidAudioDelayGuardrailRecoveryReason(
                expectedCallId = callId,
                currentCallId = currentCall?.id,
                currentCallState = currentCall?.state,
                currentPhaseName = currentCall?.mediaPhaseName().orEmpty(),
                snapshot = snapshot,
                guardrail = audioDelayGuardrail,
            )
            val route = androidRouteCallAudioQualityRecovery(
                expectedCallId = callId,
                currentCallId = currentCall?.id,
                currentCallState = currentCall?.state,
                currentPhaseName = currentCall?.mediaPhaseName().orEmpty(),
                recoveryReason = delayReason,
                snapshot = snapshot,
                activeBackgroundRecoveryCallId = audioDelayRecoveryCallId,
            )
            if (route.clearBackgroundRecovery) {
                // preserveDuringRejoin keeps a background recovery whose rejoin job is still
                // running.
                clearAudioDelayBackgroundRecovery(callId, "audio-flow-progress", preserveDuringRejoin = true)
            }
            // Every branch waits one interval. The visible path marks the call reconnecting and
            // may start a rejoin and a timeout; the background path starts only a rejoin.
            if (route.enterVisibleReconnect && delayReason != null) {
                handleVoiceTransportMediaInterrupted(callId, delayReason)
                delay(AUDIO_QUALITY_SAMPLE_INTERVAL_MS)
            } else if (route.startBackgroundRecovery && delayReason != null) {
                handleAudioDelayBackgroundRecovery(callId, delayReason)
                delay(AUDIO_QUALITY_SAMPLE_INTERVAL_MS)
            } else {
                delay(AUDIO_QUALITY_SAMPLE_INTERVAL_MS)
            }
        }
    }

    /**
     * Cancelling alone keeps the call id, the guardrail and the recovery id. With resetGuardrail
     * set, all three are forgotten; when no polling id was stored, any background recovery is
     * cleared.
     */
    private fun stopAudioQualityPolling(resetGuardrail: Boolean) {
        audioQualityPollingJob?.cancel()
        audioQualityPollingJob = null
        if (resetGuardrail) {
            val callId = audioQualityPollingCallId
            audioQualityPollingCallId = null
            audioDelayGuardrail.reset()
            clearAudioDelayBackgroundRecovery(callId, "audio-quality-polling-reset")
        }
    }

    /**
     * Shared by the runtime's interruption hook and the quality loop. It asks the recovery router,
     * without a snapshot, whether to show a reconnect or to recover in the background.
     */
    internal fun handleVoiceTransportMediaInterrupted(callId: String, reason: String) {
        val active = mutableState.value.activeCall ?: return
        if (active.id != callId || active.state.isTerminalActiveCallState()) {
            return
        }
        val decision = androidRouteCallAudioQualityRecovery(
            expectedCallId = callId,
            currentCallId = active.id,
            currentCallState = active.state,
            currentPhaseName = active.mediaPhaseName(),
            recoveryReason = reason,
            snapshot = null,
            activeBackgroundRecoveryCallId = audioDelayRecoveryCallId,
        )
        if (decision.enterVisibleReconnect) {
            Log.i(LOG_TAG, "media interrupted id=$callId reason=$reason")
            // The call is checked again inside update, because it may have ended or changed
            // between the read above and this write.
            mutableState.update { state ->
                val currentActive = state.activeCall
                if (
                    currentActive == null ||
                    currentActive.id != callId ||
                    currentActive.state.isTerminalActiveCallState()
                ) {
                    return@update state
                }
                state.copy(
                    activeCall = currentActive.copy(
                        state = MEDIA_RECONNECTING_STATE,
                        statusMessage = MEDIA_RECONNECTING_STATUS,
                        errorMessage = null,
                        activeStartedAtMillis = currentActive.activeStartedAtMillis ?: System.currentTimeMillis(),
                    )
                )
            }
            updateProximityScreenState()
            // The timeout starts only when the router asks for it. The soft rejoin is scheduled on
            // every pass through this path, and polling is refreshed for the new reconnecting
            // phase.
            if (decision.startReconnectTimeout) {
                scheduleMediaReconnectTimeout(callId, reason)
            }
            scheduleMediaSoftRejoin(callId, reason)
            refreshAudioQualityPolling()
            return
        }
        if (decision.startBackgroundRecovery) {
            handleAudioDelayBackgroundRecovery(callId, reason)
        }
    }

    /**
     * Acts only for the current call, only in the ACTIVE media phase, and only for reasons that
     * androidShouldRunAudioDelayRecoveryInBackground accepts. It marks the call as under
     * background recovery and starts a rejoin without changing the visible state.
     */
    private fun handleAudioDelayBackgroundRecovery(callId: String, reason: String) {
        val active = mutableState.value.activeCall ?: return
        if (
            active.id != callId ||
            active.mediaPhaseName() != "ACTIVE" ||
            !androidShouldRunAudioDelayRecoveryInBackground(reason)
        ) {
            return
        }
        audioDelayRecoveryCallId = callId
        Log.w(LOG_TAG, "audio delay background recovery id=$callId reason=$reason")
        scheduleMediaSoftRejoin(callId, reason)
    }

    internal fun handleVoiceTransportMediaRestored(callId: String) {
        // Set inside update, so the cleanup below runs only after a real state change.
        var restored = false
        mutableState.update { state ->
            val active = state.activeCall ?: return@update state
            // && binds tighter than ||, so the call is skipped when the id differs, or when it is
            // not reconnecting and no background recovery runs for it. Example: a matching id,
            // state active and audioDelayRecoveryCallId equal to callId passes the check and is
            // rewritten as active.
            if (active.id != callId || active.state != MEDIA_RECONNECTING_STATE && audioDelayRecoveryCallId != callId) {
                return@update state
            }
            restored = true
            state.copy(
                activeCall = active.copy(
                    state = "active",
                    statusMessage = "Разговор активен",
                    errorMessage = null,
                    activeStartedAtMillis = active.activeStartedAtMillis ?: System.currentTimeMillis(),
                )
            )
        }
        if (!restored) {
            return
        }
        Log.i(LOG_TAG, "media restored id=$callId")
        // Ends the rejoin, the reconnect timeout and the background recovery for this call before
        // proximity and polling are re-evaluated.
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        clearAudioDelayBackgroundRecovery(callId, "media-restored")
        updateProximityScreenState()
        refreshAudioQualityPolling()
    }

    private fun scheduleMediaSoftRejoin(callId: String, reason: String) {
        // A rejoin already running for the same call is kept, and one for another call is
        // cancelled first. Success marks media restored; on failure,
        // androidRouteMediaRejoinFailure decides whether the call becomes visibly reconnecting.
        if (mediaRejoinJob?.isActive == true && mediaRejoinCallId == callId) {
            return
        }
        stopMediaSoftRejoin(null)
        mediaRejoinCallId = callId
        mediaRejoinJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching { NspCallRuntime.rejoinMedia(getApplication(), callId) }
                .onSuccess { snapshot ->
                    Log.i(LOG_TAG, "media soft rejoin success id=${snapshot.id} reason=$reason")
                    upsertRecentCall(snapshot)
                    handleVoiceTransportMediaRestored(snapshot.id)
                }
                .onFailure { error ->
                    Log.w(LOG_TAG, "media soft rejoin failed id=$callId reason=$reason err=${error.message}", error)
                    // These flags carry the decision out of the update lambda, so the side effects
                    // run once, after the state write.
                    var failedReconnect = false
                    var shouldStartReconnectTimeout = false
                    var shouldClearBackgroundRecovery = false
                    mutableState.update { state ->
                        val active = state.activeCall ?: return@update state
                        val decision = androidRouteMediaRejoinFailure(
                            expectedCallId = callId,
                            currentCallId = active.id,
                            currentCallState = active.state,
                            activeBackgroundRecoveryCallId = audioDelayRecoveryCallId,
                        )
                        if (!decision.enterVisibleReconnect) {
                            return@update state
                        }
                        shouldClearBackgroundRecovery = decision.clearBackgroundRecovery
                        shouldStartReconnectTimeout = decision.startReconnectTimeout
                        failedReconnect = true
                        state.copy(
                            activeCall = active.copy(
                                state = MEDIA_RECONNECTING_STATE,
                                statusMessage = MEDIA_RECONNECTING_STATUS,
                                errorMessage = error.message ?: "Не удалось восстановить голосовой канал",
                                activeStartedAtMillis = active.activeStartedAtMillis ?: System.currentTimeMillis(),
                            )
                        )
                    }
                    if (shouldClearBackgroundRecovery) {
                        clearAudioDelayBackgroundRecovery(callId, "media-rejoin-failed")
                    }
                    if (shouldStartReconnectTimeout) {
                        scheduleMediaReconnectTimeout(callId, "media-rejoin-failed")
                    }
                    if (failedReconnect) {
                        updateProximityScreenState()
                        refreshAudioQualityPolling()
                    }
                }
            // Cleared only if no other call has taken the slot meanwhile. The job handle itself
            // stays until the next schedule or stop.
            if (mediaRejoinCallId == callId) {
                mediaRejoinCallId = null
            }
        }
    }

    private fun stopMediaSoftRejoin(callId: String?) {
        // A null id stops whatever runs. A given id stops only that call's rejoin; for example,
        // stopMediaSoftRejoin("b") does nothing while call "a" is rejoining.
        if (callId != null && mediaRejoinCallId != callId) {
            return
        }
        mediaRejoinJob?.cancel()
        mediaRejoinJob = null
        mediaRejoinCallId = null
    }

    private fun scheduleMediaReconnectTimeout(callId: String, reason: String) {
        // Same guard as the rejoin. A timer for the same call keeps its original deadline, so
        // repeated interruptions do not push it back.
        if (mediaReconnectTimeoutJob?.isActive == true && mediaReconnectTimeoutCallId == callId) {
            return
        }
        stopMediaReconnectTimeout(null)
        mediaReconnectTimeoutCallId = callId
        mediaReconnectTimeoutJob = viewModelScope.launch(Dispatchers.IO) {
            // Drop the call if the media channel is still reconnecting after 30 seconds.
            delay(MEDIA_RECONNECT_TIMEOUT_MS)
            val active = mutableState.value.activeCall
            // After the wait, only a call still in the reconnecting state is dropped. A call that
            // changed id or state in the meantime is left alone.
            if (active?.id == callId && active?.state == MEDIA_RECONNECTING_STATE) {
                Log.w(LOG_TAG, "media reconnect timeout id=$callId reason=$reason")
                clearActiveCallLocally(
                    callId = callId,
                    disconnectCause = DisconnectCause.ERROR,
                    reason = "media reconnect timeout",
                )
            }
            if (mediaReconnectTimeoutCallId == callId) {
                mediaReconnectTimeoutJob = null
                mediaReconnectTimeoutCallId = null
            }
        }
    }

    private fun stopMediaReconnectTimeout(callId: String?) {
        // Same id rule as stopMediaSoftRejoin: a null id stops any timer.
        if (callId != null && mediaReconnectTimeoutCallId != callId) {
            return
        }
        mediaReconnectTimeoutJob?.cancel()
        mediaReconnectTimeoutJob = null
        mediaReconnectTimeoutCallId = null
    }

    private fun clearAudioDelayBackgroundRecovery(
        callId: String?,
        reason: String,
        preserveDuringRejoin: Boolean = false,
    ) {
        // A null id clears any recovery, and a mismatched id leaves it in place. With
        // preserveDuringRejoin, a recovery whose rejoin job is still active is kept, so the
        // quality loop cannot end the recovery before its rejoin finishes.
        val recoveringCallId = audioDelayRecoveryCallId ?: return
        if (callId != null && recoveringCallId != callId) {
            return
        }
        if (
            preserveDuringRejoin &&
            mediaRejoinJob?.isActive == true &&
            mediaRejoinCallId == recoveringCallId
        ) {
            Log.d(LOG_TAG, "audio delay background recovery kept id=$recoveringCallId reason=$reason")
            return
        }
        Log.d(LOG_TAG, "audio delay background recovery cleared id=$recoveringCallId reason=$reason")
        audioDelayRecoveryCallId = null
    }

    private fun finishActiveCall(
        actionMessage: String,
        action: suspend (HttpBackendClient, String) -> CallSessionSnapshot,
    ) {
        // Local recovery work is stopped before the backend request, so no rejoin or timeout acts
        // on the call while it is ending. The id and action are then handed to
        // finishActiveCallWith.
        val callId = mutableState.value.activeCall?.id ?: return
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        updateActiveCall { current ->
            current.copy(
                statusMessage = actionMessage,
                isBusy = true,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            finishActiveCallWith(callId, action)
        }
    }

    internal fun clearActiveCallLocally(callId: String, disconnectCause: Int, reason: String) {
        // Tears down the call on the device only: jobs, media, Telecom, proximity and the ongoing
        // notification. The call is then removed from state if it is still the active one.
        Log.i(LOG_TAG, "clear active call locally id=$callId cause=$disconnectCause reason=$reason")
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId)
        stopMediaReconnectTimeout(callId)
        NspCallRuntime.closeMedia(callId)
        NspTelecomBridge.disconnect(callId, disconnectCause, reason)
        proximityScreenController.setEnabled(false)
        NspCallActionService.clearActiveNotification(getApplication())
        // getAndUpdate returns the state from before the change, so changed is true only when that
        // state held this call. A second clear for the same id, or a stale id, skips the ringback
        // sync and the callback.
        val changed = mutableState.getAndUpdate { state ->
            if (state.activeCall?.id != callId) {
                state
            } else {
                state.copy(
                    selectedTab = AppTab.Calls,
                    activeCall = null,
                )
            }
        }.activeCall?.id == callId
        if (changed) {
            syncOutgoingRingbackState()
            onActiveCallCleared?.invoke()
        }
    }

    internal suspend fun backendClient(): HttpBackendClient {
        // Builds a new client from the stored config on each call, so a saved or cleared config
        // takes effect on the next request. It throws when no config exists.
        val current = configStore.current()
            ?: throw IllegalStateException("Устройство не зарегистрировано")
        return HttpBackendClient(current.backendBaseUrl, current.authToken, current.tlsPins)
    }

    internal fun updateActiveCall(transform: (ActiveCallState) -> ActiveCallState) {
        // Does nothing when no call is active, but the ringback is resynced in either case.
        mutableState.update { current ->
            current.activeCall?.let { active ->
                current.copy(activeCall = transform(active))
            } ?: current
        }
        syncOutgoingRingbackState()
    }

    internal fun updateProximityScreenState() {
        val active = mutableState.value.activeCall
        // Example: an active call on the speaker route turns proximity off, and switching back to
        // Earpiece turns it on again.
        proximityScreenController.setEnabled(
            active != null &&
                active.state in setOf("active", "reconnecting") &&
                active.selectedAudioRoute == AndroidAudioRoute.Earpiece,
        )
        syncOutgoingRingbackState()
    }

    internal fun syncOutgoingRingbackState() {
        val active = mutableState.value.activeCall
        // A null call counts as not ringing, so the player stops.
        if (active.shouldPlayOutgoingRingback()) {
            outgoingRingbackPlayer.start()
        } else {
            outgoingRingbackPlayer.stop()
        }
    }

    internal fun startNoGmsListener(reason: String) {
        val context = getApplication<Application>()
        // Start failures are logged and not passed on to the caller.
        runCatching {
            NoGmsCallListenerService.start(context)
        }.onSuccess {
            Log.i(LOG_TAG, "no-GMS listener start requested: $reason")
        }.onFailure { error ->
            Log.e(LOG_TAG, "no-GMS listener start failed: $reason err=${error.message}", error)
        }
    }

    internal fun loadLocalTimeline() {
        viewModelScope.launch(Dispatchers.IO) {
            val calls = localTimelineStore.loadRecentCalls()
            val messages = localTimelineStore.loadRecentMessages()
            // When both lists are unchanged, the current state object is kept instead of a copy.
            mutableState.update { current ->
                if (current.recentCalls == calls && current.recentMessages == messages) current
                else current.copy(recentCalls = calls, recentMessages = messages)
            }
        }
    }

    internal fun upsertRecentCall(snapshot: CallSessionSnapshot) {
        val record = CallRecord.fromSession(snapshot)
        // A record with a blank id is not stored. The store returns the full list, which replaces
        // recentCalls.
        if (record.id.isNotBlank()) {
            val calls = localTimelineStore.upsertCall(record)
            mutableState.update { current -> current.copy(recentCalls = calls) }
        }
    }

    private suspend fun syncDevicePolicyInBackground() {
        // Enrollment is read once and passed along with the current lookup keys and contacts
        // access. Nothing happens for a device with no id.
        val enrollment = mutableState.value.enrollment
        if (enrollment.deviceId.isBlank()) {
            return
        }
        runCatching {
            enrollmentRepository.syncPolicy(
                snapshot = enrollment,
                knownLookupKeys = mutableState.value.knownLookupKeys(),
                contactAccessState = mutableState.value.contactsAccessState.wireValue,
            )
        }.onSuccess {
            mutableState.updateEnrollment { current ->
                current.copy(
                    status = EnrollmentStatus.Enrolled,
                    message = "Политика устройства синхронизирована",
                )
            }
        }.onFailure { error ->
            Log.w(LOG_TAG, "device policy sync failed: ${error.message}", error)
            // When the backend revoked the device, the teardown already set lastError, so the
            // generic sync error is not written over it.
            if (!handleDeviceAuthorizationRevoked(error, "sync_device_policy")) {
                val message = error.message ?: "Не удалось синхронизировать политику"
                mutableState.update { current ->
                    current.copy(
                        lastError = message,
                        enrollment = current.enrollment.copy(status = EnrollmentStatus.Failed, message = message),
                    )
                }
            }
        }
    }

    // Returns true when the backend rejected this device; the local enrollment is then torn down.
    internal fun handleDeviceAuthorizationRevoked(error: Throwable, source: String): Boolean {
        // Any other error type returns false, so the caller shows its own error.
        if (error !is BackendUnauthorizedException) {
            return false
        }
        Log.w(LOG_TAG, "device authorization revoked source=$source: ${error.message}")
        callProgressJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        val activeCallId = mutableState.value.activeCall?.id
        activeCallId?.let { callId ->
            stopMediaSoftRejoin(callId)
            NspCallRuntime.closeMedia(callId)
            NspTelecomBridge.disconnect(callId, DisconnectCause.ERROR, "device authorization revoked")
        }
        proximityScreenController.setEnabled(false)
        NspCallActionService.clearActiveNotification(getApplication())
        // The listener stop and markDeauthorized run later on IO, after the state below has
        // already been cleared.
        viewModelScope.launch(Dispatchers.IO) {
            NoGmsCallListenerService.stop(getApplication())
            configStore.markDeauthorized()
        }
        // The loading and action flags are reset here because callers return early after a true
        // result and do not reset them themselves.
        mutableState.update { current ->
            current.copy(
                activeCall = null,
                selectedTab = AppTab.Calls,
                isLoadingModemStatus = false,
                isPerformingModemAction = false,
                isLoadingModemSchedule = false,
                isSavingModemSchedule = false,
                isLoadingWanStatus = false,
                isPerformingWanAction = false,
                enrollment = current.enrollment.copy(
                    deviceId = "",
                    enrollmentToken = "",
                    status = EnrollmentStatus.Failed,
                    message = "Регистрация клиента прекращена",
                ),
                authorizationRevocationMessage = "Регистрация этого клиента прекращена: доступ был отозван или на комплекте зарегистрировано новое устройство. Для повторного подключения введите kit enrollment token.",
                lastError = "Регистрация этого клиента прекращена: доступ был отозван или на комплекте зарегистрировано новое устройство. Для повторного подключения введите kit enrollment token.",
            )
        }
        return true
    }
}

// Retries until the enrollment change is applied atomically to the shell state.
internal fun MutableStateFlow<AppShellState>.updateEnrollment(block: (EnrollmentState) -> EnrollmentState) {
    // block may run more than once when another writer wins the race, so it must have no side
    // effects.
    while (true) {
        val current = value
        if (compareAndSet(current, current.copy(enrollment = block(current.enrollment)))) {
            return
        }
    }
}

/**
 * The snapshot is stamped with the time of the read.
 */
private fun AppViewModel.readCallerIdSnapshot(): CallerIdSnapshot = CallerIdSnapshot(
        isCallScreeningRoleHeld = isCallScreeningRoleHeld(),
        checkedAtMillis = System.currentTimeMillis(),
    )

private fun AppViewModel.isCallScreeningRoleHeld(): Boolean {
    // The call-screening role exists only from Android 10 (Q), so earlier versions report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val roleManager = getApplication<Application>().getSystemService(RoleManager::class.java) ?: return false
    return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
}

/**
 * The order is fixed: the optional Favorites and Calls tabs come first, then Contacts, Keypad and
 * Messages, which are present in every case.
 */
fun AppShellState.visibleTabs(): List<AppTab> =
    buildList {
        if (showsFavoritesTab) add(AppTab.Favorites)
        if (showsRecentsTab) add(AppTab.Calls)
        add(AppTab.Contacts)
        add(AppTab.Keypad)
        add(AppTab.Messages)
    }

internal fun AppShellState.withVisibleSelectedTab(): AppShellState {
    val tabs = visibleTabs()
    // The Keypad fallback is reached only on an empty list, which visibleTabs never returns,
    // because it adds three tabs unconditionally.
    return if (selectedTab in tabs) this else copy(selectedTab = tabs.firstOrNull() ?: AppTab.Keypad)
}

/**
 * Each of these when expressions covers all three actions with no else, so adding an action value
 * stops compilation here until a text is given.
 */
private fun modemActionProgress(action: ModemControlAction) = when (action) {
    ModemControlAction.Restart -> "Перезапускаю модем..."
    ModemControlAction.Disable -> "Выключаю модем..."
    ModemControlAction.Enable -> "Включаю модем..."
}

private fun modemActionSuccess(action: ModemControlAction) = when (action) {
    ModemControlAction.Restart -> "Команда на перезапуск отправлена"
    ModemControlAction.Disable -> "Команда на выключение отправлена"
    ModemControlAction.Enable -> "Команда на включение отправлена"
}

private fun wanActionProgress(action: WanControlAction) = when (action) {
    WanControlAction.Restart -> "Перезапускаю cellular uplink..."
    WanControlAction.Disable -> "Выключаю cellular uplink..."
    WanControlAction.Enable -> "Включаю cellular uplink..."
}

private fun wanActionSuccess(action: WanControlAction) = when (action) {
    WanControlAction.Restart -> "Команда на перезапуск WAN отправлена"
    WanControlAction.Disable -> "Команда на выключение WAN отправлена"
    WanControlAction.Enable -> "Команда на включение WAN отправлена"
}

// Lookup keys of saved contacts; only needed while unknown callers are silenced.
internal fun AppShellState.knownLookupKeys(): List<String> {
    // Example: the same number saved twice yields its key once. A phone with a blank normalized
    // number falls back to the key of its raw number.
    if (!silenceUnknownCallers || contactsAccessState != ContactsAccessState.Authorized) return emptyList()
    return addressBook
        .flatMap { it.phoneNumbers }
        .mapNotNull { phone ->
            val normalized = phoneLookupKey(phone.normalizedNumber).ifBlank { phoneLookupKey(phone.phoneNumber) }
            normalized.takeIf { it.isNotBlank() }
        }
        .distinct()
}

/**
 * String form of the access state, sent with the policy sync.
 */
internal val ContactsAccessState.wireValue: String
    get() = when (this) {
        ContactsAccessState.NotDetermined -> "not_determined"
        ContactsAccessState.Authorized -> "authorized"
        ContactsAccessState.Denied -> "denied"
    }

/**
 * Unknown or null targets return null.
 */
fun notificationTargetTab(target: String?): AppTab? = when (target) {
    NotificationTarget.Messages.wireValue -> AppTab.Messages
    NotificationTarget.Recents.wireValue -> AppTab.Calls
    else -> null
}

/**
 * Falls back to callerDisplayName when the remote name is blank. Route, mute and DTMF keep their
 * defaults, so callers copy them over.
 */
internal fun CallSessionSnapshot.toActiveCallState(statusMessage: String): ActiveCallState =
    ActiveCallState(
        id = id,
        direction = direction,
        remoteNumber = remoteNumber,
        remoteDisplayName = remoteDisplayName.takeIf { it.isNotBlank() } ?: callerDisplayName,
        state = state,
        statusMessage = statusMessage,
        activeStartedAtMillis = activeStartedAtMillis(),
    )

/**
 * Returns the current time, not a backend time, for active or held snapshots. Callers prefer an
 * existing start time, so this only fills in a missing one.
 */
internal fun CallSessionSnapshot.activeStartedAtMillis(): Long? =
    when (state) {
        "active", "held" -> System.currentTimeMillis()
        else -> null
    }
/**
 * Direction changes the text only for ringing and ringing_remote. An unknown state is shown by its
 * raw name, and a blank one gets a generic text.
 */
internal fun CallSessionSnapshot.statusText(): String =
    when (state) {
        "accepting" -> "Подключение..."
        "media_connecting" -> "Подключение голосового канала..."
        "active" -> "Разговор активен"
        "ringing_remote" -> if (direction == "outgoing") "Ожидание ответа" else "Входящий вызов"
        "dialing_remote" -> "Набор"
        "held" -> "Вызов на удержании"
        "ended" -> "Вызов завершен"
        "ringing" -> if (direction == "outgoing") "Набор" else "Входящий вызов"
        "dialing" -> "Набор"
        "alerting_remote" -> "Ожидание ответа"
        else -> state.ifBlank { "Состояние вызова обновлено" }
    }

/**
 * Both spellings of cancelled count as terminal.
 */
internal fun CallSessionSnapshot.isTerminalCallState(): Boolean =
    state in setOf("ended", "rejected", "failed", "missed", "busy", "cancelled", "canceled")

internal fun ActiveCallState.preservingMediaReconnect(previous: ActiveCallState?): ActiveCallState {
    // Example: a previous reconnecting state with start 1000 and a new active snapshot with start
    // 2000 give a reconnecting state with start 1000 and the previous status and error.
    if (previous?.state != MEDIA_RECONNECTING_STATE || state != "active") return this
    return copy(
        state = MEDIA_RECONNECTING_STATE,
        statusMessage = previous.statusMessage,
        errorMessage = previous.errorMessage,
        activeStartedAtMillis = previous.activeStartedAtMillis ?: activeStartedAtMillis,
    )
}

/**
 * Example: "held" becomes "HELD", and "waiting_local_join" becomes "CONNECTING".
 */
private fun ActiveCallState.mediaPhaseName(): String = when (state) {
    MEDIA_RECONNECTING_STATE -> "RECONNECTING"
    "accepting", "media_connecting", "waiting_local_join" -> "CONNECTING"
    "active" -> "ACTIVE"
    else -> state.uppercase(Locale.ROOT)
}

/**
 * The same list as isTerminalCallState, applied to a plain state string.
 */
private fun String.isTerminalActiveCallState(): Boolean =
    this in setOf("ended", "rejected", "failed", "missed", "busy", "cancelled", "canceled")

/**
 * Covers the outgoing phases before the call is active, including accepting and media connecting;
 * active, reconnecting or ended states stop the ringback.
 */
private fun ActiveCallState?.shouldPlayOutgoingRingback(): Boolean =
    this?.direction == "outgoing" &&
        state in setOf("dialing", "dialing_remote", "ringing", "accepting", "media_connecting", "waiting_local_join")

// Higher ranks belong to later call phases; unknown states rank lowest.
private fun String.callStateProgressRank(): Int = when (this) {
    "accepting", "media_connecting", "waiting_local_join" -> 30
    "active", "reconnecting", "held" -> 40
    "failed", "missed", "rejected", "canceled", "busy", "ended", "cancelled" -> 50
    "ringing_remote", "alerting_remote" -> 20
    "dialing_remote", "ringing", "dialing" -> 10
    else -> 0
}

internal fun Throwable.isMissingCallSession(): Boolean {
    val message = message.orEmpty()
    // Both substrings must appear. For example, an error with HTTP 404 but other text is not
    // treated as a missing session.
    return "HTTP 404" in message && "no rows in result set" in message
}

/**
 * callStateProgressRank and updateProximityScreenState match the literal "reconnecting", so this
 * value has to stay equal to it.
 */
private const val MEDIA_RECONNECTING_STATE = "reconnecting"

private const val MEDIA_RECONNECTING_STATUS = "Восстановление голосового канала..."

/**
 * 30 000 ms: how long a call may stay reconnecting before it is dropped.
 */
private const val MEDIA_RECONNECT_TIMEOUT_MS = 30_000L

/**
 * Maps each preference to its stored key; this when also has no else and covers every preference.
 */
private val AndroidSettingsPreference.settingsKey: SettingsPreferenceKey
    get() = when (this) {
        AndroidSettingsPreference.HideSmsBody -> SettingsPreferenceKey.SmsHideMessageBody
        AndroidSettingsPreference.SilenceUnknownCallers -> SettingsPreferenceKey.SilenceUnknownCallers
        AndroidSettingsPreference.ShowFavoritesTab -> SettingsPreferenceKey.ShowsFavoritesTab
        AndroidSettingsPreference.ShowRecentsTab -> SettingsPreferenceKey.ShowsRecentsTab
    }
