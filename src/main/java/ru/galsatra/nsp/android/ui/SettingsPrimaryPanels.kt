/*
 * Draws four settings panels in Compose: device enrollment, modem status and control, the modem
 * on/off schedule, and notification options. Each panel reads from SettingsScreenState or
 * EnrollmentState and reports user actions to AppViewModel. It calls checkEnrollment,
 * controlModem, updateModemSchedule or updateSettingsPreference. Modem actions take two steps: a
 * button stores the action in local state, and controlModem runs only after the confirmation
 * dialog is accepted. Schedule edits stay in local state, seeded from the server schedule, and are
 * sent only when Save is pressed. Most network actions are gated by enrollmentReady, which means
 * the device has a non-blank deviceId.
 */
package ru.galsatra.nsp.android.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SettingsInputAntenna
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.SimCard
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import ru.galsatra.nsp.android.AndroidSettingsPreference
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.EnrollmentState
import ru.galsatra.nsp.android.EnrollmentStatus
import ru.galsatra.nsp.android.FullScreenIntentAccess
import ru.galsatra.nsp.android.core.network.ModemControlAction
import ru.galsatra.nsp.android.core.network.ModemScheduleRequest
import ru.galsatra.nsp.android.core.network.ModemStatusResponse
import ru.galsatra.nsp.android.core.network.isModemEnabled
import ru.galsatra.nsp.android.core.network.isRegisteredOnNetwork
import ru.galsatra.nsp.android.core.network.networkTypeLabel
import ru.galsatra.nsp.android.core.network.functionalStateLabel
import ru.galsatra.nsp.android.core.network.signalQualityLabel
import ru.galsatra.nsp.android.core.network.registrationBadgeLabel

@Composable
internal fun AndroidDeviceSettingsPanel(
    enrollment: EnrollmentState,
    viewModel: AppViewModel
) {
    // While enrollment is InProgress the check button is disabled, so a second check cannot start
    // until the status changes.
    val busy = enrollment.status == EnrollmentStatus.InProgress
    SettingsSection(
        title = "Устройство",
        subtitle = deviceFooter(enrollment)
    ) {
        SettingsStatusHeader(
            icon = Icons.Rounded.Smartphone,
            title = Build.MODEL.takeIf { it.isNotBlank() } ?: "Android device",
            value = enrollment.message,
            color = enrollment.status.tint(),
            description = deviceDetail(enrollment)
        )
        Button(
            onClick = viewModel::checkEnrollment,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Rounded.VerifiedUser, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Проверить подключение")
        }
    }
}

@Composable
internal fun AndroidModemSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel
) {
    val status = settingsState.modemStatus
    // Holds the modem action that is waiting for confirmation; a non-null value shows
    // ConfirmActionDialog below the section. It is remembered only while this panel stays in
    // composition.
    var pendingAction by remember { mutableStateOf<ModemControlAction?>(null) }
    SettingsSection(
        title = "Модем",
        subtitle = "Состояние SIM-модуля, сеть, сигнал и расписание работы.",
        trailing = {
            SettingsCircularIconButton(
                imageVector = Icons.Rounded.Refresh,
                loadingIcon = Icons.Rounded.HourglassEmpty,
                isLoading = settingsState.isLoadingModemStatus,
                enabled = enrollmentReady(settingsState),
                contentDescription = "Обновить состояние модема",
                onClick = AndroidModemRefreshAction(viewModel)
            )
        }
    ) {
        // The power icon appears only when a status is known and shows the modem off; an unknown
        // status gets the antenna icon.
        SettingsStatusHeader(
            icon = if (status != null && !status.isModemEnabled) Icons.Rounded.PowerSettingsNew else Icons.Rounded.SettingsInputAntenna,
            title = "SIM7600G-H",
            value = modemTitle(status),
            color = when {
                // The null case must come first so that the later branches can read status fields.
                // An enabled but unregistered modem falls to else and shares the tertiary color
                // with the unknown state.
                status == null -> MaterialTheme.colorScheme.tertiary
                !status.isModemEnabled -> MaterialTheme.colorScheme.onSurfaceVariant
                status.isRegisteredOnNetwork -> MaterialTheme.colorScheme.secondary
                else -> MaterialTheme.colorScheme.tertiary
            },
            description = modemDetail(status, settingsState.enrollment.deviceId.isNotBlank())
        )
        // The health grid needs a known, enabled status and the off notice needs a known, disabled
        // one. With no status neither is shown, and the header description explains what to do.
        if (status != null && status.isModemEnabled) {
            ModemHealthGrid(status = status)
        } else if (status != null && !status.isModemEnabled) {
            Text(
                text = "Физический радиомодуль выключен. Голос и SMS недоступны.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        ModemScheduleEditor(settingsState = settingsState, viewModel = viewModel)
        // Shows the last control result only when it is non-null and non-blank.
        settingsState.modemControlStatus
            ?.takeIf { it.isNotBlank() }
            ?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        if (settingsState.isPerformingModemAction) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // This is false when status is null, so Restart stays disabled until a fetched status
            // shows the modem enabled.
            val modemEnabled = status?.isModemEnabled == true
            // Without a known status the primary action stays "Disable"
            val primaryAction = if (status != null && !status.isModemEnabled) {
                ModemControlAction.Enable
            } else {
                ModemControlAction.Disable
            }
            OutlinedButton(
                onClick = { pendingAction = ModemControlAction.Restart },
                enabled = modemEnabled && !settingsState.isPerformingModemAction,
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Перезапустить", maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Unlike Restart, this button does not depend on the modem status. With no status
            // loaded it is enabled whenever the device is enrolled and idle, and it offers
            // Disable.
            Button(
                onClick = { pendingAction = primaryAction },
                enabled = enrollmentReady(settingsState) && !settingsState.isPerformingModemAction,
                colors = if (primaryAction == ModemControlAction.Disable) {
                    ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.buttonColors()
                },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Rounded.PowerSettingsNew, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = primaryAction.label,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // The dialog is placed outside SettingsSection but inside the same composable. Confirm clears
    // pendingAction before calling controlModem, so the dialog closes whatever the call's outcome.
    // Only Disable gets destructive styling.
    pendingAction?.let { action ->
        ConfirmActionDialog(
            title = modemConfirmationTitle(action),
            message = modemConfirmationMessage(action),
            destructive = action == ModemControlAction.Disable,
            onDismiss = { pendingAction = null },
            onConfirm = {
                pendingAction = null
                viewModel.controlModem(action)
            }
        )
    }
}

/**
 * Always shows the operator, signal, network and registration rows. A blank provider name shows a
 * placeholder, and the SIM row appears only when subscriberNumber is non-blank.
 */
@Composable
private fun ModemHealthGrid(status: ModemStatusResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsHealthRow(
            icon = Icons.Rounded.Business,
            label = "Оператор",
            value = status.providerName.ifBlank { "Не определен" }
        )
        SettingsHealthRow(
            icon = Icons.Rounded.SignalCellularAlt,
            label = "Сигнал",
            value = status.signalQualityLabel
        )
        SettingsHealthRow(
            icon = Icons.Rounded.Public,
            label = "Сеть",
            value = status.networkTypeLabel
        )
        SettingsHealthRow(
            icon = Icons.Rounded.VerifiedUser,
            label = "Регистрация",
            value = status.registrationBadgeLabel
        )
        status.subscriberNumber.takeIf { it.isNotBlank() }?.let { number ->
            SettingsHealthRow(icon = Icons.Rounded.SimCard, label = "SIM", value = number)
        }
    }
}

@Composable
private fun ModemScheduleEditor(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel
) {
    val currentSchedule = settingsState.modemSchedule
    // Without a saved schedule the editor starts disabled with 480 (08:00) and 1380 (23:00).
    // remember captures these only once, which is why the LaunchedEffect below syncs later
    // changes.
    var isEnabled by remember { mutableStateOf(currentSchedule?.enabled ?: false) }
    var startMinute by remember { mutableIntStateOf(currentSchedule?.startMinuteOfDay ?: 8 * 60) }
    var endMinute by remember { mutableIntStateOf(currentSchedule?.endMinuteOfDay ?: 23 * 60) }
    var pickerTarget by remember { mutableStateOf<SchedulePickerTarget?>(null) }
    // Read on each recomposition and sent with the request, so the schedule is stored against the
    // device's current default zone.
    val timeZoneId = TimeZone.getDefault().id

    // Runs again whenever the schedule value changes, overwriting any unsaved local edits with the
    // server values. If the schedule becomes null, the local values are kept as they are.
    LaunchedEffect(currentSchedule) {
        currentSchedule?.let { schedule ->
            isEnabled = schedule.enabled
            startMinute = schedule.startMinuteOfDay
            endMinute = schedule.endMinuteOfDay
        }
    }

    SettingsSwitchRow(
        title = "Работа по расписанию",
        subtitle = "Комплект будет включать и выключать модем в заданное окно.",
        isEnabled = isEnabled,
        onCheckedChange = { isEnabled = it }
    )
    // The time pickers appear only while the switch is on. Save stays visible either way and also
    // sends the start and end times when the schedule is off.
    if (isEnabled) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsActionButton(
                title = "Старт ${minuteLabel(startMinute)}",
                onClick = { pickerTarget = SchedulePickerTarget.Start }
            )
            SettingsActionButton(
                title = "Финиш ${minuteLabel(endMinute)}",
                onClick = { pickerTarget = SchedulePickerTarget.End }
            )
        }
        Text(
            text = "Окно работы: ${minuteLabel(startMinute)} - ${minuteLabel(endMinute)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        SettingsMetricRow(label = "Timezone", value = timeZoneId)
        // This reflects the server's windowActive flag for the saved schedule, not the unsaved
        // local times.
        SettingsMetricRow(
            label = "Window",
            value = if (currentSchedule?.windowActive == true) "Активно" else "Неактивно"
        )
    }
    // Sends the local values as picked without comparing start and end. A start later than the end
    // is passed to the view model unchanged.
    Button(
        onClick = { viewModel.updateModemSchedule(ModemScheduleRequest(isEnabled, timeZoneId, startMinute, endMinute)) },
        enabled = enrollmentReady(settingsState) && !settingsState.isSavingModemSchedule,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (settingsState.isSavingModemSchedule) "Сохраняю..." else "Сохранить расписание")
    }
    // The dialog edits whichever bound pickerTarget names. Confirm writes that field and sets
    // pickerTarget back to null, which removes the dialog.
    pickerTarget?.let { target ->
        ScheduleTimePickerDialog(
            title = if (target == SchedulePickerTarget.Start) "Начало окна" else "Конец окна",
            minuteOfDay = if (target == SchedulePickerTarget.Start) startMinute else endMinute,
            onDismiss = { pickerTarget = null },
            onConfirm = { minute ->
                if (target == SchedulePickerTarget.Start) {
                    startMinute = minute
                } else {
                    endMinute = minute
                }
                pickerTarget = null
            }
        )
    }
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ScheduleTimePickerDialog(
    title: String,
    minuteOfDay: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit
) {
    // Clamps to 0..1439 so the picker gets a valid hour and minute. For example 1500 becomes 1439,
    // shown as 23:59, and -5 becomes 0. A value of 1380 splits into hour 23 and minute 0.
    val normalized = minuteOfDay.coerceIn(0, 23 * 60 + 59)
    // The picker state is created fresh each time the dialog opens, because the dialog leaves
    // composition when it is dismissed.
    val timeState = rememberTimePickerState(
        initialHour = normalized / 60,
        initialMinute = normalized % 60,
        is24Hour = true
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(timeState.hour * 60 + timeState.minute) }) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text(title) },
        text = {
            TimeInput(state = timeState)
        }
    )
}

@Composable
internal fun AndroidNotificationsSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel
) {
    val context = LocalContext.current
    // Checked once, when the panel enters composition. It is not re-read on recomposition, so
    // after granting access in system settings the label and button update only when the panel is
    // composed again.
    val fullScreenAllowed by remember { mutableStateOf(FullScreenIntentAccess.canUse(context)) }
    SettingsSection(
        title = "Уведомления",
        subtitle = "Настройки уведомлений о сообщениях и пропущенных вызовах."
    ) {
        // The header color follows the enrollment push mode, while the value text follows the
        // full-screen permission; the two are independent.
        SettingsStatusHeader(
            icon = Icons.Rounded.NotificationsActive,
            title = "Уведомления",
            value = if (fullScreenAllowed) "Разрешены" else "Требуется разрешение",
            color = settingsState.enrollment.pushMode.tint(),
            description = "Полноэкранные уведомления нужны для входящих вызовов."
        )
        // The switch shows the value from settingsState, so it flips only after the view model
        // publishes the updated preference.
        SettingsSwitchRow(
            title = "Скрывать текст сообщений",
            subtitle = "В уведомлении будет только имя или номер отправителя.",
            isEnabled = settingsState.smsNotificationsHideMessageBody,
            onCheckedChange = {
                viewModel.updateSettingsPreference(AndroidSettingsPreference.HideSmsBody, it)
            }
        )
        if (!fullScreenAllowed) {
            OutlinedButton(
                onClick = { FullScreenIntentAccess.openSettings(context) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Rounded.NotificationsActive, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Разрешить полноэкранные уведомления")
            }
        }
    }
}

/**
 * Generic confirm and cancel dialog. destructive only changes the confirm text color, and the
 * caller's onConfirm and onDismiss are responsible for closing it.
 */
@Composable
private fun ConfirmActionDialog(
    title: String,
    message: String,
    destructive: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = "Подтвердить",
                    color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text(title) },
        text = { Text(message) }
    )
}

/**
 * Treats any non-blank deviceId as enrolled. This gates the modem refresh button, the primary
 * modem action and schedule saving.
 */
private fun enrollmentReady(settingsState: SettingsScreenState): Boolean =
    settingsState.enrollment.deviceId.isNotBlank()

/**
 * Follows the same order as the header color chain: unknown, then off, then registered versus
 * still searching.
 */
private fun modemTitle(status: ModemStatusResponse?): String {
    if (status == null) return "Нет данных"
    if (!status.isModemEnabled) return "Off"
    return if (status.isRegisteredOnNetwork) "Active" else "Searching"
}

/**
 * A missing status gives a different hint depending on whether a device is enrolled. Otherwise the
 * provider, network type and functional state are joined with " / " after blank parts are dropped.
 * For example, a blank provider with "A" and "B" gives "A / B", and all blank gives an empty
 * string.
 */
private fun modemDetail(status: ModemStatusResponse?, hasDevice: Boolean): String {
    if (status == null && hasDevice) return "Нажмите обновить, чтобы получить состояние модема."
    if (status == null) return "Проверьте подключение устройства."
    if (!status.isModemEnabled) return "Физический радиомодуль выключен. Голос и SMS недоступны."
    return listOf(
        status.providerName,
        status.networkTypeLabel,
        status.functionalStateLabel
    ).filter { it.isNotBlank() }.joinToString(" / ")
}

/**
 * The when has no else branch, so it must cover every ModemControlAction; a new action needs a
 * title here and a message below.
 */
private fun modemConfirmationTitle(action: ModemControlAction): String = when (action) {
    ModemControlAction.Disable -> "Выключить модем?"
    ModemControlAction.Enable -> "Включить модем?"
    ModemControlAction.Restart -> "Перезапустить модем?"
}

private fun modemConfirmationMessage(action: ModemControlAction): String = when (action) {
    ModemControlAction.Disable -> "Голос и SMS на время выключения будут недоступны."
    ModemControlAction.Enable -> "Модем перейдет обратно в рабочий режим."
    ModemControlAction.Restart -> "Текущая регистрация в сети будет сброшена и поднята заново."
}

/**
 * Clamps into one day and formats as zero-padded HH:mm. For example 485 becomes 08:05, and 1440 is
 * clamped to 1439, shown as 23:59.
 */
private fun minuteLabel(minuteOfDay: Int): String {
    val normalized = minuteOfDay.coerceIn(0, 23 * 60 + 59)
    val hours = normalized / 60
    val minutes = normalized % 60
    return "%02d:%02d".format(hours, minutes)
}
