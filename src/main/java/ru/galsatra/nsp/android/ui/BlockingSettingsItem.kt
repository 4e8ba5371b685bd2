/*
 * Settings entry that hands its screen state and blocked-numbers callback straight to the Android
 * blocking panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable

@Composable
fun BlockingSettingsItem(
    settingsState: SettingsScreenState,
    onOpenBlockedNumbers: () -> Unit,
) = AndroidBlockingSettingsPanel(
    settingsState = settingsState,
    onOpenBlockedNumbers = onOpenBlockedNumbers,
)
