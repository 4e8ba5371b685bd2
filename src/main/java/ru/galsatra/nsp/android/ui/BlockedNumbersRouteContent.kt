/*
 * Connects the blocked-numbers navigation route to BlockedNumbersScreen, turning the screen's back
 * action into popping the navigation back stack.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.galsatra.nsp.android.AppViewModel

@Composable
internal fun BlockedNumbersRouteContent(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
    navController: NavHostController
) {
    BlockedNumbersScreen(
        settingsState = settingsState,
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
    )
}
