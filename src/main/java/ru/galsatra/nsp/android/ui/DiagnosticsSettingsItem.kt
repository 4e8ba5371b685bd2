/*
 * Diagnostics settings entry that forwards the screen state and view model unchanged to the
 * Android diagnostics panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun DiagnosticsSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidDiagnosticsSettingsPanel(
    settingsState = settingsState,
    viewModel = viewModel,
)
