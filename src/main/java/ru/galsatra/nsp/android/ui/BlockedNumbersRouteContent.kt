package ru.galsatra.nsp.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.galsatra.nsp.android.AppViewModel

/**
 * Wraps a navigation destination's content so the screen receives settings, view model and a back
 * action. Back pops a single back-stack entry.
 */
internal class BlockedNumbersRouteContent(
    private val settingsState: SettingsScreenState,
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        BlockedNumbersScreen(
            settingsState = settingsState,
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
