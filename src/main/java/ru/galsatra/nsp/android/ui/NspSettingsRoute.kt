/*
 * Shows the settings screen with its own nested navigation graph of three destinations: the root
 * list, blocked numbers and legal information. SettingsRoute owns a private NavController and
 * reads the current route from its back stack to choose the top-bar title, whether a back arrow
 * shows and what that arrow does. It also tells the caller whether the blocked-numbers destination
 * is visible. SettingsList builds the root entries, and device-specific entries appear only for a
 * non-blank enrolled device id. The version panel reads the app's package info, and the disconnect
 * panel puts clearEnrollment behind a confirmation dialog.
 */
package ru.galsatra.nsp.android.ui

import android.content.pm.PackageInfo
import android.os.Build
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.galsatra.nsp.android.AppViewModel

/**
 * The NavHost registrations and the currentRoute comparisons below share these route strings, so a
 * renamed route must match in both places or the title and back logic fall back to the root case.
 */
private const val SettingsRouteRoot = "settings/root"

private const val SettingsRouteLegal = "settings/legal"

private const val SettingsRouteBlocked = "settings/blocked"

@Composable
fun SettingsRoute(
    settingsState: SettingsScreenState,
    viewModel: AppViewModel,
    padding: PaddingValues,
    onClose: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onRootDismiss: () -> Unit,
    onBlockedRouteVisibleChange: (Boolean) -> Unit,
) {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // No back-stack entry exists before the NavHost has composed, so a null entry counts as the
    // root, which hides the back arrow on the first frame.
    val currentRoute = backStack?.destination?.route ?: SettingsRouteRoot
    val showingBlockedScreen = currentRoute == SettingsRouteBlocked
    val atSettingsRoot = currentRoute == SettingsRouteRoot

    // Keyed on the boolean, so the callback runs once with the first value and again only when
    // visibility flips, not on every recomposition.
    LaunchedEffect(showingBlockedScreen) {
        onBlockedRouteVisibleChange(showingBlockedScreen)
    }
    // Runs once each time SettingsRoute enters composition; moving between nested destinations
    // does not rerun it, because SettingsRoute itself stays composed.
    LaunchedEffect(Unit) {
        viewModel.refreshSettingsSnapshot()
    }

    // Any route other than legal or blocked, including the null-defaulted root, gets the general
    // settings title.
    val title =
        when (currentRoute) {
            SettingsRouteLegal -> "Правовая информация"
            SettingsRouteBlocked -> "Заблокированные номера"
            else -> "Настройки"
        }
    // Picks the handler given to the top bar: onClose at the root, otherwise a pop of one nested
    // entry. For example, going root to blocked and pressing back pops to the root.
    val onTopBarBack: () -> Unit =
        if (atSettingsRoot) {
            onClose
        } else {
            { navController.popBackStack() }
        }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(nspModalSheetContainerColor())
                .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(
            title = title,
            onBack = onTopBarBack,
            showBack = !atSettingsRoot,
        )
        // All four transitions last 220 ms. Forward navigation slides content toward the left, and
        // pops slide toward the right, so returning mirrors entering.
        NavHost(
            navController = navController,
            startDestination = SettingsRouteRoot,
            enterTransition = {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(220))
            },
            exitTransition = {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(220))
            },
            popEnterTransition = {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(220))
            },
            popExitTransition = {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(220))
            },
        ) {
            // SettingsRouteContent and BlockedNumbersRouteContent receive this NavController so
            // they can navigate within the nested graph.
            composable(SettingsRouteRoot) {
                SettingsRouteContent(settingsState, viewModel, navController)
            }
            composable(SettingsRouteBlocked) {
                BlockedNumbersRouteContent(settingsState, viewModel, navController)
            }
            composable(SettingsRouteLegal) {
                SettingsLegalContent()
            }
        }
    }
}

@Composable
private fun SettingsTopBar(
    title: String,
    onBack: () -> Unit,
    showBack: Boolean,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The arrow appears only when the current route is not the root, matching the onTopBarBack
        // choice.
        if (showBack) {
            IconButton(onClick = onBack) {
                BackIcon()
            }
        }
        // weight(1f) gives the title all the width left after the optional back button.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

@Composable
internal fun SettingsList(
    state: SettingsScreenState,
    model: AppViewModel,
    onBlockingClick: () -> Unit,
    onLegalClick: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = rememberLazyListState(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The device entry, and the disconnect entry further down, appear only when the enrollment
        // holds a non-blank device id. Their stable string keys let LazyColumn keep the state of
        // the other items when these appear or vanish.
        if (state.enrollment.deviceId.isNotBlank()) {
            item(key = "device") {
                DeviceSettingsItem(state, model)
            }
        }
        item(key = "modem") {
            ModemSettingsItem(state, model)
        }
        item(key = "notifications") {
            NotificationsSettingsItem(state, model)
        }
        item(key = "contacts") {
            ContactsSettingsItem(state, model)
        }
        item(key = "filtering") {
            CallFilteringSettingsItem(state, model)
        }
        // Unlike most entries, blocking receives only a click callback, which the caller uses to
        // navigate to the blocked-numbers destination.
        item(key = "blocking") {
            BlockingSettingsItem(state, onBlockingClick)
        }
        item(key = "interface") {
            InterfaceSettingsItem(state, model)
        }
        item(key = "diagnostics") {
            DiagnosticsSettingsItem(state, model)
        }
        if (state.enrollment.deviceId.isNotBlank()) {
            item(key = "disconnect_device") {
                DisconnectDeviceItem(model)
            }
        }
        item(key = "legal") {
            LegalInformationItem(onLegalClick)
        }
        item(key = "app_version") {
            AndroidAppVersionSettingsPanel()
        }
    }
}

@Composable
internal fun AndroidAppVersionSettingsPanel() {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context rather than on every
    // recomposition. A versionName of "1.2" with code 42 gives "Версия 1.2 (42)". A null
    // versionName becomes empty through orEmpty.
    val versionLine =
        remember(context) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "Версия ${packageInfo.versionName.orEmpty()} (${packageInfo.androidLongVersionCode()})"
        }
    SettingsSection(
        "О приложении",
        "",
    ) {
        Text(
            text = versionLine,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
internal fun AndroidDisconnectDeviceSettingsPanel(viewModel: AppViewModel) {
    // Dialog visibility is local state. Cancel, an outside dismiss and confirm all set it back to
    // false.
    var showConfirm by remember { mutableStateOf(false) }
    SettingsActionButton(
        title = "Отключить устройство",
        destructive = true,
        onClick = { showConfirm = true },
    )
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { DisconnectDialogTitle() },
            text = { DisconnectDialogText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        viewModel.clearEnrollment()
                    },
                ) {
                    DisconnectConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    DisconnectCancelLabel()
                }
            },
        )
    }
}

// Long version code on API 28+, the legacy int code below that.
@Suppress("DEPRECATION")
private fun PackageInfo.androidLongVersionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and above, longVersionCode holds the full 64-bit code, including any
        // major-version part.
        longVersionCode
    } else {
        // Below API 28 only the deprecated int code exists, so it is widened to Long to give one
        // return type.
        versionCode.toLong()
    }
