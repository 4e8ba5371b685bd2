/*
 * Modem settings entry that forwards the screen state and view model unchanged to the Android
 * modem panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun ModemSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidModemSettingsPanel(
    settingsState = settingsState,
    viewModel = viewModel,
)
