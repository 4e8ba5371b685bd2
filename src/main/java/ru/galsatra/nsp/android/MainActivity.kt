package ru.galsatra.nsp.android

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import ru.galsatra.nsp.android.ui.AuthorizationRevocationNoticeClearer
import ru.galsatra.nsp.android.ui.ContactsScreen
import ru.galsatra.nsp.android.ui.EmptyStateCard
import ru.galsatra.nsp.android.ui.EnrollmentOnboardingScreen
import ru.galsatra.nsp.android.ui.FavoritesScreen
import ru.galsatra.nsp.android.ui.IncomingCallScreen
import ru.galsatra.nsp.android.ui.IosLikeHeader
import ru.galsatra.nsp.android.ui.KeypadScreen
import ru.galsatra.nsp.android.ui.LiquidGlassTabBar
import ru.galsatra.nsp.android.ui.LiquidGlassTopFade
import ru.galsatra.nsp.android.ui.MessagesScreen
import ru.galsatra.nsp.android.ui.NspTheme
import ru.galsatra.nsp.android.ui.RecentsScreen
import ru.galsatra.nsp.android.ui.SettingsSheetContent
import ru.galsatra.nsp.android.ui.nspModalSheetContainerColor

/**
 * The launcher screen: onboarding until the device is enrolled, then the tab shell; notification
 * taps arrive as the extras of PendingEventSyncer.kt and NoGmsCallListenerService.kt.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by processAppViewModel()
    private val showsSettings = mutableStateOf(false)
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NspTheme {
                NspAppShell(viewModel, showsSettings)
            }
        }
        // A recreated activity (after rotation) keeps its view model: the intent was handled and
        // the permissions asked for when it was first made.
        if (savedInstanceState != null) return
        handleNotificationIntent(intent)
        // Calls need the microphone; from Android 13 notifications need a runtime grant too.
        permissionRequest.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            } else {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshAndroidAppUpdateInstallPermission()
        viewModel.refreshContactsAccess()
    }

    private fun handleNotificationIntent(intent: Intent?) {
        val target = intent?.getStringExtra(EXTRA_NOTIFICATION_TARGET) ?: return
        notificationTargetTab(target)?.let(viewModel::selectTab)
        when (target) {
            NotificationTarget.IncomingCall.wireValue -> viewModel.openIncomingCallFromNotification(
                intent.getStringExtra(EXTRA_CALL_SESSION_ID),
                intent.getStringExtra(EXTRA_CALL_REMOTE_NUMBER),
            )
            NotificationTarget.Settings.wireValue -> showsSettings.value = true
        }
    }
}

/**
 * The activities' shared view-model store: while MainActivity or IncomingCallActivity is alive they
 * take the same AppViewModel from it, so the call runtime's media handlers, the listener start and
 * the update check belong to one model. When the last of them is destroyed, not for a
 * configuration change (ComponentActivity's rule for its own store), the store is cleared and the
 * next start makes a new model.
 */
internal object ProcessViewModelStore : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    internal val holders = mutableSetOf<ComponentActivity>()
}

internal fun ComponentActivity.processAppViewModel() = lazy {
    ProcessViewModelStore.holders += this
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_DESTROY) return@LifecycleEventObserver
        ProcessViewModelStore.holders -= this
        if (ProcessViewModelStore.holders.isEmpty() && !isChangingConfigurations) ProcessViewModelStore.viewModelStore.clear()
    })
    ViewModelProvider(ProcessViewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[AppViewModel::class.java]
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NspAppShell(viewModel: AppViewModel, showsSettings: MutableState<Boolean>) {
    val appState = viewModel.state.collectAsState()
    val state by appState
    val settingsBlockedRouteVisible = remember { mutableStateOf(false) }
    val insets = WindowInsets.systemBars.asPaddingValues()
    val call = state.activeCall
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // Nothing is shown until the stored enrollment has been read, so an enrolled device
            // never flashes the onboarding screen.
            !state.hasLoadedEnrollment -> Unit
            state.enrollment.deviceId.isBlank() -> {
                // Disconnecting the device from the settings sheet lands here: the sheet closes.
                SideEffect { showsSettings.value = false }
                EnrollmentOnboardingScreen(state.enrollment, insets, viewModel)
            }
            call != null -> CallScreen(viewModel, call, insets)
            else -> TabShell(viewModel, state, insets) { showsSettings.value = true }
        }
    }
    // Opened only once the stored enrollment is read, so the sheet's first refresh knows the device.
    if (showsSettings.value && state.hasLoadedEnrollment) {
        ModalBottomSheet(
            onDismissRequest = { showsSettings.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = nspModalSheetContainerColor(),
        ) {
            SettingsSheetContent(viewModel, insets, showsSettings, settingsBlockedRouteVisible, appState)
        }
    }
    state.authorizationRevocationMessage?.let { message ->
        AlertDialog(
            onDismissRequest = AuthorizationRevocationNoticeClearer(viewModel),
            confirmButton = { TextButton(onClick = AuthorizationRevocationNoticeClearer(viewModel)) { Text("OK") } },
            title = { Text("Регистрация прекращена") },
            text = { Text(message) },
        )
    }
    AppUpdateDialog(viewModel, state.appUpdate)
}

/**
 * The ringing call shows the incoming-call screen; once answered, or for an outgoing call, the
 * keypad is the in-call screen.
 */
@Composable
internal fun CallScreen(viewModel: AppViewModel, call: ActiveCallState, padding: PaddingValues) {
    if (call.direction == "incoming" && call.state.isIncomingRingingState()) {
        IncomingCallScreen(
            call = call,
            padding = padding,
            onContactLookup = viewModel::lookupContactNameForNumber,
            onAccept = viewModel::acceptActiveCall,
            onReject = viewModel::rejectActiveCall,
        )
    } else {
        KeypadScreen(
            padding = padding,
            call = call,
            onDtmf = viewModel::sendActiveCallDtmf,
            onHangup = viewModel::hangupActiveCall,
            onAudioRoute = viewModel::setActiveCallAudioRoute,
            onToggleMute = viewModel::toggleActiveCallMicrophoneMute,
            onContactLookup = viewModel::lookupContactNameForNumber,
        )
    }
}

@Composable
private fun TabShell(viewModel: AppViewModel, state: AppShellState, insets: PaddingValues, onSettingsTap: () -> Unit) {
    val layoutDirection = LocalLayoutDirection.current
    // Screens leave room for the tab bar at the bottom.
    val padding = PaddingValues(
        start = insets.calculateStartPadding(layoutDirection),
        top = insets.calculateTopPadding(),
        end = insets.calculateEndPadding(layoutDirection),
        bottom = insets.calculateBottomPadding() + 96.dp,
    )
    Box(modifier = Modifier.fillMaxSize()) {
        when (state.selectedTab) {
            AppTab.Keypad -> KeypadScreen(
                padding = padding,
                // With nothing typed, the call button brings back the last dialled number.
                prefill = state.recentCalls.firstOrNull { it.isOutgoing }?.dialableNumber.orEmpty(),
                modem = state.modemStatus,
                wan = state.wanStatus,
                onContactLookup = viewModel::lookupContactNameForNumber,
                onDial = viewModel::startOutgoingCall,
            )
            AppTab.Calls -> RecentsScreen(
                padding = padding,
                viewModel = viewModel,
                recentCalls = state.recentCalls,
                addressBook = state.addressBook,
                blockedNumbers = state.blockedNumbers,
                onSettingsTap = onSettingsTap,
            )
            AppTab.Favorites -> FavoritesScreen(padding, viewModel, state.favorites, state.addressBook, onSettingsTap)
            AppTab.Contacts -> ContactsScreen(padding, viewModel, state.addressBook, state.contactsAccessState, state.favorites, onSettingsTap)
            AppTab.Messages -> MessagesScreen(padding, viewModel, state.recentMessages, state.addressBook, onSettingsTap)
            else -> Column(modifier = Modifier.padding(padding).padding(horizontal = 20.dp)) {
                IosLikeHeader(state.selectedTab.title, state.selectedTab.subtitle, onSettingsTap)
                EmptyStateCard(state.selectedTab)
            }
        }
        LiquidGlassTopFade(tab = state.selectedTab, extraHeight = insets.calculateTopPadding())
        LiquidGlassTabBar(
            tabs = state.visibleTabs(),
            selectedTab = state.selectedTab,
            onSelectTab = viewModel::selectTab,
            bottomInset = insets.calculateBottomPadding(),
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Offers a newer verified release; installing may first need the unknown-sources permission,
 * whose settings screen opens from here.
 */
@Composable
private fun AppUpdateDialog(viewModel: AppViewModel, appUpdate: AndroidAppUpdateState) {
    val update = appUpdate.visibleUpdate ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = viewModel::dismissAndroidAppUpdate,
        confirmButton = {
            val permissionIntent = appUpdate.permissionIntent
            if (permissionIntent != null) {
                TextButton(onClick = { context.startActivity(permissionIntent) }) { Text("Разрешить") }
            } else {
                TextButton(onClick = viewModel::installAndroidAppUpdate, enabled = !appUpdate.isInstalling) { Text("Установить") }
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissAndroidAppUpdate) { Text("Позже") } },
        title = { Text("Доступно обновление") },
        text = { Text(listOfNotNull("Версия ${update.versionName}", appUpdate.errorMessage).joinToString("\n")) },
    )
}
