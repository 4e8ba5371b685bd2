/*
 * Connects the settings list to navigation and passes the state and view model straight through.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun SettingsRouteContent(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
    navController: NavHostController,
) {
    // Each click lambda is remembered per navController, so recompositions reuse it until the
    // controller changes.
    SettingsList(
        state = settingsState,
        model = viewModel,
        onBlockingClick = remember(navController) { { navController.navigate("settings/blocked") } },
        onLegalClick = remember(navController) { { navController.navigate("settings/legal") } },
    )
}
