/*
 * Shows the settings route in a column, with its screen state built from the app shell state. Its
 * callbacks write to flags owned by the caller: root dismiss and close both hide settings, and the
 * blocked-route flag follows what the route reports.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.galsatra.nsp.android.AppShellState
import ru.galsatra.nsp.android.AppViewModel

@Composable
internal fun ColumnScope.SettingsSheetContent(
    viewModel: AppViewModel,
    systemInsets: PaddingValues,
    showsSettings: MutableState<Boolean>,
    settingsBlockedRouteVisible: MutableState<Boolean>,
    appState: State<AppShellState>,
) {
    // Reading appState.value here makes this content recompose when the shell state changes.
    val settingsState = appState.value.toSettingsScreenState()
    // The top padding is 80% of the system inset, so 40dp becomes 32dp.
    SettingsRoute(
        settingsState = settingsState,
        viewModel = viewModel,
        padding = PaddingValues(
            top = systemInsets.calculateTopPadding() * 0.8f,
            bottom = systemInsets.calculateBottomPadding(),
        ),
        onRootDismiss = { showsSettings.value = false },
        onClose = { showsSettings.value = false },
        onBlockedRouteVisibleChange = { visible ->
            settingsBlockedRouteVisible.value = visible
        },
    )
}
