package ru.galsatra.nsp.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.ModemControlAction

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All updates go through update, which retries its lambda on contention, so concurrent IO
     * coroutines never lose each other's field changes.
     */
    private val mutableState = MutableStateFlow(AppShellState())

    val state: StateFlow<AppShellState> = mutableState

    fun refreshModemStatus() {
        // Flags are raised synchronously before the IO launch so the UI sees loading at once; a
        // stale action message is cleared here.
        mutableState.update { it.copy(modemStatusLoading = true, modemActionMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().getModemStatus() }
                .onSuccess { status ->
                    mutableState.update {
                        it.copy(
                            modemStatusLoading = false,
                            modemStatus = status,
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "refresh_modem_status")) {
                        // When the failure is a revoked device authorization, the handler owns the
                        // state change, so the loading flag and error are deliberately left for it
                        // to set.
                        return@onFailure
                    }
                    mutableState.update {
                        it.copy(
                            modemStatusLoading = false,
                            error = error.message ?: "Не удалось получить состояние модема",
                        )
                    }
                }
        }
    }

    fun controlModem(action: ModemControlAction) {
        mutableState.update {
            it.copy(
                modemActionInProgress = true,
                modemActionMessage = modemActionProgress(action),
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().controlModem(action) }
                .onSuccess {
                    mutableState.update {
                        it.copy(
                            modemActionInProgress = false,
                            modemActionMessage = modemActionSuccess(action),
                            error = null,
                        )
                    }
                    // Chained refresh runs only after a successful command, so the shown status
                    // reflects the modem's new state; it also clears the action message set just
                    // above.
                    refreshModemStatus()
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "control_modem")) {
                        return@onFailure
                    }
                    mutableState.update {
                        it.copy(
                            modemActionInProgress = false,
                            modemActionMessage = error.message,
                            error = error.message ?: "Команда модема не выполнена",
                        )
                    }
                }
        }
    }

    fun refreshModemSchedule() {
        // Unlike the status refresh, this leaves modemActionMessage untouched.
        mutableState.update { it.copy(modemScheduleLoading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { backendClient().getModemSchedule() }
                .onSuccess { schedule ->
                    mutableState.update {
                        it.copy(
                            modemScheduleLoading = false,
                            modemSchedule = schedule,
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (handleDeviceAuthorizationRevoked(error, "refresh_modem_schedule")) {
                        return@onFailure
                    }
                    mutableState.update {
                        it.copy(
                            modemScheduleLoading = false,
                            error = error.message ?: "Не удалось получить расписание модема",
                        )
                    }
                }
        }
    }

}
