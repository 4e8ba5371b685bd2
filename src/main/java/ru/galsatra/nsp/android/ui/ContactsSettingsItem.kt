/*
 * Contacts settings entry that passes the screen state and view model through to the Android
 * panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun ContactsSettingsItem(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
) = AndroidContactsSettingsPanel(settingsState = settingsState, viewModel = viewModel)
