package ru.galsatra.nsp.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.AndroidPushMode

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val localTimelineStore = LocalCallTimelineStore(application)
    /**
     * The route callback may fire before any call exists; with no active call the state is
     * returned unchanged, so routes are not stored.
     */
    internal val audioRouteController = AndroidAudioRouteController(application) { routes ->
        mutableState.update { state ->
            val activeCall = state.activeCall ?: return@update state
            state.copy(
                activeCall = activeCall.copy(availableAudioRoutes = routes),
            )
        }
        // The screen state is re-evaluated even when no call is active, because the callback does
        // not know whether routes affect proximity handling.
        updateProximityScreenState()
    }
    /**
     * The route controller above refers to this flow only from its callback, after construction
     * has finished.
     */
    internal val mutableState = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = mutableState.asStateFlow()

    fun deleteRecentCalls(ids: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // Each delete replaces the list with what the store returns, so the UI reflects
            // storage rather than a local edit.
            val calls = localTimelineStore.deleteCalls(ids)
            mutableState.update { it.copy(callHistory = calls) }
        }
    }

    fun sendSMS(remoteNumber: String, body: String) {
        val normalizedNumber = sanitizedDialString(remoteNumber)
        val trimmedBody = body.trim()
        // Whitespace-only text or a number that sanitizes to nothing is rejected before any
        // network call.
        if (normalizedNumber.isBlank() || trimmedBody.isBlank()) {
            mutableState.update {
                it.copy(
                    errorMessage = "\u041d\u043e\u043c\u0435\u0440 \u0438 \u0442\u0435\u043a\u0441\u0442 SMS \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b",
                )
            }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The send must succeed before anything is stored locally; a failed send leaves
                // the message list untouched.
                SMSRecord.fromSnapshot(backendClient().sendSMS(normalizedNumber, trimmedBody))
            }.onSuccess { record ->
                val messages = localTimelineStore.upsertMessage(record)
                // A successful send clears any earlier error message.
                mutableState.update { it.copy(smsMessages = messages, errorMessage = null) }
            }.onFailure { error ->
                Log.e("NSPAppViewModel", "send sms failed number=$normalizedNumber err=${error.message}", error)
                mutableState.update {
                    it.copy(
                        errorMessage = error.message
                            ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS",
                    )
                }
            }
        }
    }

    fun deleteSMS(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val messages = localTimelineStore.deleteMessage(id)
            mutableState.update { it.copy(smsMessages = messages) }
        }
    }

    fun deleteSMSConversation(remoteNumber: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val messages = localTimelineStore.deleteConversation(remoteNumber)
            mutableState.update { it.copy(smsMessages = messages) }
        }
    }

    fun setActiveCallAudioRoute(route: AndroidAudioRoute) {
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
        // Read from the current state, so two quick taps flip the mute twice; a missing flag
        // counts as unmuted.
        val muted = !(mutableState.value.activeCall?.isMicrophoneMuted ?: false)
        // The audio controller and the call runtime are both told before the UI state changes, so
        // the state shows only what was already sent.
        audioRouteController.setMicrophoneMuted(muted)
        NspCallRuntime.setMicrophoneMuted(callId, muted)
        mutableState.update { state ->
            state.copy(activeCall = state.activeCall?.copy(isMicrophoneMuted = muted))
        }
    }

    fun lookupContactNameForNumber(number: String): String? {
        // Both the contact's raw and normalized numbers are compared by lookup key, so differently
        // formatted numbers still match.
        val lookupKey = phoneLookupKey(number)
        // A blank key skips the in-app book, otherwise an empty-keyed number would match any
        // contact whose phones also reduce to blank.
        if (lookupKey.isNotBlank()) {
            // The first contact with a matching phone and a non-blank display name wins; a
            // matching contact with a blank name is skipped.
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
        mutableState.updateEnrollment { it.copy(backendBaseUrl = value) }
    }

    fun updateEnrollmentToken(value: String) {
        mutableState.updateEnrollment { it.copy(enrollmentToken = value) }
    }

    fun updateEnrollmentKitId(value: String) {
        mutableState.updateEnrollment { it.copy(kitId = value) }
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
        // Nothing changes unless at least one of the URL or token is non-blank; a call carrying
        // only TLS pins or a push mode is ignored.
        if (backendBaseUrl.isNullOrBlank() && enrollmentToken.isNullOrBlank()) {
            return
        }
        mutableState.update { state ->
            // Blank values keep the currently configured backend URL and token.
            val baseUrl = backendBaseUrl?.trim().orEmpty().ifBlank { state.enrollment.backendBaseUrl }
            val token = enrollmentToken?.trim().orEmpty().ifBlank { state.enrollment.enrollmentToken }
            // Bootstrap always forces polling push mode and resets status to NotEnrolled, so the
            // pushMode argument is never read; pins are replaced outright, and a null or blank
            // value clears them.
            state.copy(
                enrollment = state.enrollment.copy(
                    backendBaseUrl = baseUrl,
                    enrollmentToken = token,
                    tlsPins = tlsPins?.trim().orEmpty(),
                    pushMode = AndroidPushMode.Polling,
                    status = EnrollmentStatus.NotEnrolled,
                    statusMessage = "Debug bootstrap \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d",
                ),
                showEnrollment = true,
            )
        }
        // enrollDevice runs after the state update, so it sees the bootstrapped URL and token.
        if (autoEnroll) {
            enrollDevice()
        }
    }
}
