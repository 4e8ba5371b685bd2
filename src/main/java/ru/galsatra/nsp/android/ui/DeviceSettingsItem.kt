/*
 * Device settings entry that gives the Android device panel only the enrollment field of the
 * screen state, plus the view model.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun DeviceSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidDeviceSettingsPanel(
    enrollment = settingsState.enrollment,
    viewModel = viewModel,
)
