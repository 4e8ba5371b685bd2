package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.galsatra.nsp.android.AppShellState
import ru.galsatra.nsp.android.AppViewModel

internal class SettingsSheetContent(
    private val viewModel: AppViewModel,
    private val systemInsets: PaddingValues,
    private val showsSettings: MutableState<Boolean>,
    private val settingsBlockedRouteVisible: MutableState<Boolean>,
    private val appState: State<AppShellState>,
) : @Composable ColumnScope.() -> Unit by {
    /**
     * Settings state is re-derived from appState on every recomposition, so the sheet follows
     * shell state changes.
     */
    val settingsState = appState.value.toSettingsScreenState()
    SettingsRoute(
        state = settingsState,
        viewModel = viewModel,
        contentPadding = PaddingValues(
            top = systemInsets.calculateTopPadding() * 0.8f,
            bottom = systemInsets.calculateBottomPadding(),
        ),
        onDismiss = { showsSettings.value = false },
        onBack = { showsSettings.value = false },
        onBlockedRouteVisibleChange = { visible ->
            settingsBlockedRouteVisible.value = visible
        },
    )
}
