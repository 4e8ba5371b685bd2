/*
 * Interface settings entry that forwards the screen state and view model unchanged to the Android
 * interface panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun InterfaceSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidInterfaceSettingsPanel(
    settingsState = settingsState,
    viewModel = viewModel,
)
