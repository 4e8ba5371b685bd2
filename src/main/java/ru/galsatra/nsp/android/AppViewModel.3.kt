package ru.galsatra.nsp.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(AppShellState())
    val state: StateFlow<AppShellState> = mutableState
    private val audioRouteController = AndroidAudioRouteController(application)
    private val proximityScreenController = ProximityScreenController(application)

    private var callProgressJob: Job? = null

    fun sendActiveCallDtmf(digit: String) {
        val callId = mutableState.value.activeCall?.id ?: return
        // Only the first character after trimming is sent; an empty or whitespace-only input sends
        // nothing.
        val normalizedDigit = digit.trim().take(1)
        if (normalizedDigit.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().sendCallSessionDtmf(callId, normalizedDigit)
            }.onSuccess {
                Log.i("NSPAppViewModel", "dtmf sent id=$callId digit=$normalizedDigit")
                // The digit is recorded only when a call is still present; if the call ended while
                // the request was in flight, activeCall stays null.
                mutableState.update { current ->
                    val activeCall = current.activeCall
                    current.copy(
                        activeCall = activeCall?.copy(
                            error = null,
                            lastDtmfDigit = normalizedDigit,
                        ),
                    )
                }
            }.onFailure { error ->
                Log.e("NSPAppViewModel", "dtmf failed id=$callId err=${error.message}", error)
                updateActiveCall { current ->
                    current.copy(error = error.message ?: "Не удалось отправить DTMF")
                }
            }
        }
    }

    fun startOutgoingCall(number: String) {
        val trimmedNumber = sanitizedDialString(number)
        if (trimmedNumber.isBlank()) {
            mutableState.update { current ->
                current.copy(callError = "Номер для вызова пустой")
            }
            return
        }
        // The placeholder id "outgoing:<millis>" normally differs from the runtime's id, so the
        // first real snapshot always replaces this entry rather than being rank-guarded against
        // it.
        mutableState.update { current ->
            current.copy(
                activeTab = AppTab.Keypad,
                activeCall = ActiveCallState(
                    id = "outgoing:${System.currentTimeMillis()}",
                    role = "outgoing",
                    remoteNumber = trimmedNumber,
                    state = "dialing",
                    statusText = "Набор",
                    isOutgoingRingback = true,
                ),
            )
        }
        syncOutgoingRingbackState()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                NspCallRuntime.startOutgoingCall(
                    context = getApplication(),
                    number = trimmedNumber,
                ) { snapshot ->
                    upsertRecentCall(snapshot)
                    mutableState.update { current ->
                        val activeCall = current.activeCall
                        // Same rank guard as in the final result: callbacks may arrive out of
                        // order, so a snapshot whose state ranks below what is already shown for
                        // this id is dropped and state stays unchanged.
                        if (
                            activeCall?.id == snapshot.id &&
                            callStateProgressRank(activeCall.state) > callStateProgressRank(snapshot.state)
                        ) {
                            current
                        } else {
                            current.copy(activeCall = snapshot.toActiveCallState(statusText(snapshot)))
                        }
                    }
                    updateProximityScreenState()
                    refreshAudioQualityPolling()
                }
            }.onSuccess { snapshot ->
                Log.i(
                    "NSPAppViewModel",
                    "outgoing call session success id=${snapshot.id} state=${snapshot.state}",
                )
                // A terminal snapshot ends progress tracking before the state is updated.
                if (snapshot.isTerminalCallState()) {
                    callProgressJob?.cancel()
                }
                upsertRecentCall(snapshot)
                mutableState.update { current ->
                    val activeCall = current.activeCall
                    // Keep a call that has already progressed further than this snapshot
                    if (
                        activeCall?.id == snapshot.id &&
                        callStateProgressRank(activeCall.state) > callStateProgressRank(snapshot.state)
                    ) {
                        // Even when the snapshot is stale, the call has succeeded, so any earlier
                        // error is still cleared.
                        return@update current.copy(callError = null)
                    }
                    // Route, mute and start time are user or UI choices the snapshot does not
                    // carry, so they are taken from the call already shown. The start time is
                    // derived from the snapshot only when none was recorded yet.
                    current.copy(
                        activeTab = AppTab.Keypad,
                        activeCall = snapshot.toActiveCallState(statusText(snapshot)).copy(
                            selectedAudioRoute = activeCall?.selectedAudioRoute ?: AndroidAudioRoute.Earpiece,
                            availableAudioRoutes = audioRouteController.availableRoutes(),
                            isMicrophoneMuted = activeCall?.isMicrophoneMuted ?: false,
                            activeStartedAtMillis = activeCall?.activeStartedAtMillis
                                ?: activeStartedAtMillis(snapshot),
                        ),
                        callError = null,
                    )
                }
                updateProximityScreenState()
                refreshAudioQualityPolling()
            }.onFailure { error ->
                Log.e(
                    "NSPAppViewModel",
                    "outgoing call session failed number=$trimmedNumber err=${error.message}",
                    error,
                )
                // On failure the call is cleared entirely, so the progress job and proximity
                // blanking are stopped first; the ringback sync afterwards sees activeCall as
                // null.
                callProgressJob?.cancel()
                proximityScreenController.setEnabled(false)
                mutableState.update { current ->
                    current.copy(
                        activeCall = null,
                        callError = error.message ?: "Исходящий вызов не удался",
                    )
                }
                syncOutgoingRingbackState()
            }
        }
    }

    fun refreshRecentCalls() {
        // The local timeline is shown at once, then reloaded only if reconciling pending events
        // succeeds. A failure is only logged and leaves the first load in place.
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                PendingEventSyncer(getApplication()).reconcileAll()
            }.onSuccess {
                loadLocalTimeline()
            }.onFailure { error ->
                Log.w("NSPAppViewModel", "recents pending-event reconcile failed: ${error.message}", error)
            }
        }
    }

    fun refreshMessages() {
        loadLocalTimeline()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                PendingEventSyncer(getApplication()).reconcileAll()
            }.onSuccess {
                loadLocalTimeline()
            }.onFailure { error ->
                Log.w("NSPAppViewModel", "messages pending-event reconcile failed: ${error.message}", error)
            }
        }
    }

}
