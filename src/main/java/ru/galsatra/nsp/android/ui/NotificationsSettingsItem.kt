/*
 * Notifications settings entry that forwards the screen state and view model unchanged to the
 * Android notifications panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun NotificationsSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidNotificationsSettingsPanel(settingsState = settingsState, viewModel = viewModel)
