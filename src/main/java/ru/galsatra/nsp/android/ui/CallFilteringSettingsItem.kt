/*
 * Call filtering settings entry that forwards the screen state and view model unchanged to the
 * Android panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun CallFilteringSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidCallFilteringSettingsPanel(settingsState = settingsState, viewModel = viewModel)
