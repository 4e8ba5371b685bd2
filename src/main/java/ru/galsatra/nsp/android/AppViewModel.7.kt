package ru.galsatra.nsp.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galsatra.nsp.android.core.network.ModemScheduleRequest
import ru.galsatra.nsp.android.core.network.WanControlAction

/**
 * All state changes go through mutableState; state is the read-only view exposed to the UI.
 */
class AppViewModel(
    application: Application,
    private val mutableState: MutableStateFlow<AppShellState>,
    val state: StateFlow<AppShellState>,
) : AndroidViewModel(application) {

    fun updateModemSchedule(schedule: ModemScheduleRequest) {
        // The saving flag is set synchronously before the IO launch, so the UI sees it at once
        // even when the request fails fast.
        mutableState.update {
            it.copy(
                isModemScheduleSaving = true,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().updateModemSchedule(schedule)
            }.onSuccess { response ->
                mutableState.update {
                    it.copy(
                        modemScheduleResponse = response,
                        isModemScheduleSaving = false,
                        errorMessage = null,
                    )
                }
                // Status is re-read only after a successful save, so the shown modem status
                // reflects the new schedule.
                refreshModemStatus()
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "update_modem_schedule")) {
                    mutableState.update {
                        it.copy(
                            isModemScheduleSaving = false,
                            errorMessage = error.message ?: "Не удалось сохранить расписание",
                        )
                    }
                }
            }
        }
    }

    fun refreshWanStatus() {
        // Clearing wanActionMessage here drops any earlier action result or progress text whenever
        // a refresh begins.
        mutableState.update {
            it.copy(
                isWanRefreshing = true,
                wanActionMessage = null,
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().getWanStatus()
            }.onSuccess { response ->
                mutableState.update {
                    it.copy(
                        wanStatus = response,
                        isWanRefreshing = false,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "refresh_wan_status")) {
                    mutableState.update {
                        it.copy(
                            isWanRefreshing = false,
                            errorMessage = error.message ?: "Не удалось получить состояние WAN",
                        )
                    }
                }
            }
        }
    }

    fun controlWan(action: WanControlAction) {
        mutableState.update {
            it.copy(
                isWanActionRunning = true,
                wanActionMessage = wanActionProgress(action),
            )
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                backendClient().controlWan(action)
            }.onSuccess { result ->
                mutableState.update {
                    it.copy(
                        isWanActionRunning = false,
                        wanActionMessage = wanActionSuccess(action),
                        errorMessage = null,
                    )
                }
                // Refreshing WAN status clears wanActionMessage, so the success message set just
                // above is wiped once this refresh starts.
                refreshWanStatus()
            }.onFailure { error ->
                if (!handleDeviceAuthorizationRevoked(error, "control_wan")) {
                    mutableState.update {
                        it.copy(
                            isWanActionRunning = false,
                            wanActionMessage = error.message,
                            errorMessage = error.message ?: "Команда WAN не выполнена",
                        )
                    }
                }
            }
        }
    }

    fun refreshCallerIdStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            // The snapshot is read on the IO dispatcher and the flags are untouched; a failure
            // here is not caught by this method.
            val snapshot = readCallerIdSnapshot(this@AppViewModel)
            mutableState.update {
                it.copy(callerIdStatus = snapshot)
            }
        }
    }
}
