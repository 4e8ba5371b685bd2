/*
 * Draws the secondary settings panels for contacts access, call filtering, the blocked-number
 * list, tab visibility and diagnostics. Each panel reads one SettingsScreenState snapshot and
 * passes user actions to AppViewModel or to a callback. Nothing here changes that state directly,
 * so a toggle or a reload shows up only after the view model publishes a new state. The private
 * helpers at the end turn state into labels and colors and build the system app-details intent.
 * The contacts panel is the only one with a multi-step flow: it checks the permission, may ask for
 * it, and then either reloads the address book or re-checks access.
 */
package ru.galsatra.nsp.android.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContactPhone
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.galsatra.nsp.android.AndroidSettingsPreference
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.ContactsAccessState

/**
 * The panel's controls depend on contactsAccessState: a request button when access is
 * undetermined, a settings shortcut when it is denied, and a name count plus a refresh button when
 * it is authorized.
 */
@Composable
internal fun AndroidContactsSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) {
    val context = LocalContext.current
    // The launcher is registered during composition so it is ready before any click. When the user
    // grants the permission, the address book is loaded. When the user refuses, only the access
    // state is re-checked and nothing is loaded.
    val contactsPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                viewModel.reloadAddressBook()
            } else {
                viewModel.refreshContactsAccess()
            }
        }

    SettingsSection(
        title = "Контакты",
        subtitle = "Контакты используются для отображения имен, сообщений и фильтрации неизвестных номеров.",
        trailing = {
            if (settingsState.contactsAccessState == ContactsAccessState.Authorized) {
                // The refresh button appears only in the Authorized state and calls the same
                // reload as the permission callback. Because isLoading is passed as false, this
                // call site never shows the hourglass icon.
                SettingsCircularIconButton(
                    imageVector = Icons.Rounded.Refresh,
                    loadingIcon = Icons.Rounded.HourglassEmpty,
                    isLoading = false,
                    contentDescription = "Обновить контакты",
                    onClick = viewModel::reloadAddressBook,
                )
            }
        },
    ) {
        SettingsStatusHeader(
            icon = Icons.Rounded.ContactPhone,
            title = "Адресная книга",
            value = contactsAccessTitle(settingsState.contactsAccessState),
            color = if (settingsState.contactsAccessState == ContactsAccessState.Authorized) {
                MaterialTheme.colorScheme.secondary
            } else {
                MaterialTheme.colorScheme.tertiary
            },
            description = if (settingsState.contactsAccessState == ContactsAccessState.Authorized) {
                "Загружено контактов: ${settingsState.addressBookCount}"
            } else {
                "Разрешите доступ к контактам для отображения имен."
            },
        )

        // This is a `when` over every access state, so exactly one action control appears below
        // the header.
        when (settingsState.contactsAccessState) {
            ContactsAccessState.NotDetermined -> {
                SettingsActionButton(
                    title = "Разрешить доступ к контактам",
                ) {
                    // The state can still read NotDetermined while the permission is already held.
                    // In that case the code loads contacts directly instead of opening a system
                    // dialog that would do nothing.
                    if (
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        viewModel.reloadAddressBook()
                    } else {
                        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                    }
                }
            }
            // Once access is denied, the panel no longer asks in-app. It sends the user to the
            // system page for this app, where the permission can be changed by hand.
            ContactsAccessState.Denied -> {
                SettingsActionButton(
                    title = "Открыть настройки приложения",
                ) {
                    context.startActivity(appSettingsIntent(context.packageName))
                }
            }
            ContactsAccessState.Authorized -> {
                SettingsMetricRow("Имена", settingsState.addressBookCount.toString())
            }
        }
    }
}

/**
 * One flag, silenceUnknownCallers, drives the header value, the header color, the switch position
 * and whether the extra details appear. The switch writes that flag back through
 * updateSettingsPreference.
 */
@Composable
internal fun AndroidCallFilteringSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) {
    SettingsSection(
        title = "Фильтрация вызовов",
        subtitle = "",
    ) {
        SettingsStatusHeader(
            icon = Icons.Rounded.Shield,
            title = "Тихая защита",
            value = if (settingsState.silenceUnknownCallers) "Включено" else "Выключено",
            color = if (settingsState.silenceUnknownCallers) {
                MaterialTheme.colorScheme.secondary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            description = "Неизвестные номера можно отклонять без звонка.",
        )

        SettingsSwitchRow(
            title = "Блокировать неизвестные",
            subtitle = "Неизвестные вызовы будут заглушены, но отобразятся в истории вызовов",
            isEnabled = settingsState.silenceUnknownCallers,
        ) { enabled ->
            viewModel.updateSettingsPreference(AndroidSettingsPreference.SilenceUnknownCallers, enabled)
        }

        // This block is shown only while silencing is on. The note changes to a warning tint when
        // contacts are not Authorized, because the feature needs the address book to tell known
        // numbers from unknown ones.
        if (settingsState.silenceUnknownCallers) {
            SettingsMetricRow("Источник проверки", "ContactsProvider")
            Text(
                text = if (settingsState.contactsAccessState == ContactsAccessState.Authorized) {
                    "Известные номера берутся из локальной адресной книги."
                } else {
                    "Для этой функции нужен доступ к контактам."
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (settingsState.contactsAccessState == ContactsAccessState.Authorized) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.tertiary
                },
            )
        }
    }
}

/**
 * The whole row is clickable and hands navigation to onOpenBlockedNumbers. The subtitle and both
 * tints depend on whether blockedNumbers is empty, but the pill shows the separate
 * blockedNumbersCount field. The two agree only if the state keeps them in step.
 */
@Composable
internal fun AndroidBlockingSettingsPanel(
    settingsState: SettingsScreenState,
    onOpenBlockedNumbers: () -> Unit,
) {
    SettingsSection(
        title = "Блокировка",
        subtitle = if (settingsState.blockedNumbers.isEmpty()) {
            ""
        } else {
            "Номера из этого списка будут отклоняться без звонка и вибрации."
        },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenBlockedNumbers),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Rounded.Block,
                contentDescription = null,
                tint = if (settingsState.blockedNumbers.isEmpty()) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
            // weight(1f) lets the text column take the free width, which pushes the count pill and
            // the chevron to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text("Заблокированные", fontWeight = FontWeight.SemiBold)
                Text(
                    text = "Список номеров для блокировки.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SettingsStatusPill(
                text = settingsState.blockedNumbersCount.toString(),
                color = if (settingsState.blockedNumbers.isEmpty()) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
            Icon(Icons.Rounded.ChevronRight, contentDescription = null)
        }
    }
}

/**
 * Each switch writes exactly one tab preference. The header summarizes both flags through
 * visibleTabsLabel.
 */
@Composable
internal fun AndroidInterfaceSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) {
    SettingsSection(title = "Интерфейс", subtitle = "") {
        SettingsStatusHeader(
            icon = Icons.Rounded.GridView,
            title = "Вкладки приложения",
            value = visibleTabsLabel(settingsState),
            color = MaterialTheme.colorScheme.primary,
            description = "Выберите разделы, которые нужны на нижней панели.",
        )

        SettingsSwitchRow(
            title = "Раздел «Избранное»",
            subtitle = "Показывать вкладку быстрого набора.",
            isEnabled = settingsState.showsFavoritesTab,
        ) { enabled ->
            viewModel.updateSettingsPreference(AndroidSettingsPreference.ShowFavoritesTab, enabled)
        }
        SettingsSwitchRow(
            title = "Раздел «Недавние»",
            subtitle = "Показывать историю вызовов.",
            isEnabled = settingsState.showsRecentsTab,
        ) { enabled ->
            viewModel.updateSettingsPreference(AndroidSettingsPreference.ShowRecentsTab, enabled)
        }
    }
}

/**
 * Either lastError is non-null, which shows the error text and a destructive clear button, or it
 * is null, which shows a "no errors" metric row. So exactly one of the two appears.
 */
@Composable
internal fun AndroidDiagnosticsSettingsPanel(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) {
    SettingsSection(title = "Диагностика", subtitle = "") {
        SettingsStatusHeader(
            icon = Icons.Rounded.MonitorHeart,
            title = "Состояние клиента",
            value = diagnosticsStatus(settingsState),
            color = diagnosticsTint(settingsState),
            description = "Показывает общее состояние приложения.",
        )

        settingsState.lastError?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            SettingsActionButton(
                title = "Очистить последнюю ошибку",
                destructive = true,
                onClick = viewModel::clearLastError,
            )
        }

        if (settingsState.lastError == null) {
            SettingsMetricRow("Последняя ошибка", "Нет ошибок")
        }
    }
}

@Composable
private fun diagnosticsTint(settingsState: SettingsScreenState): Color {
    return when {
        settingsState.lastError != null -> MaterialTheme.colorScheme.error
        settingsState.enrollment.deviceId.isBlank() -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.secondary
    }
}

/**
 * An error outranks a missing enrollment. A deviceId that is empty or only whitespace counts as
 * not connected, and any other value falls through to the normal status.
 */
private fun diagnosticsStatus(settingsState: SettingsScreenState): String {
    return when {
        settingsState.lastError != null -> "Есть ошибки"
        settingsState.enrollment.deviceId.isBlank() -> "Не подключен"
        else -> "Штатно"
    }
}

/**
 * This `when` is an expression over ContactsAccessState, so it must cover every state. Adding a
 * new state will fail to compile until it gets a label here.
 */
private fun contactsAccessTitle(state: ContactsAccessState): String {
    return when (state) {
        ContactsAccessState.NotDetermined -> "Не запрошен"
        ContactsAccessState.Denied -> "Нет доступа"
        ContactsAccessState.Authorized -> "Разрешен"
    }
}

/**
 * Both flags on gives "Избранное + Недавние". Only recents gives "Недавние". Both off produces an
 * empty list, which is replaced by the single fallback label "Минимальный режим".
 */
private fun visibleTabsLabel(settingsState: SettingsScreenState): String {
    val labels = buildList {
        if (settingsState.showsFavoritesTab) add("Избранное")
        if (settingsState.showsRecentsTab) add("Недавние")
    }
    return labels.ifEmpty { listOf("Минимальный режим") }.joinToString(" + ")
}

/**
 * A "package" URI with the app's own package name opens that app's details page.
 * FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the context is not an Activity.
 */
private fun appSettingsIntent(packageName: String): Intent {
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
