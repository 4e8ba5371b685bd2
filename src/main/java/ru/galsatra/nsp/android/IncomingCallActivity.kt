package ru.galsatra.nsp.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ru.galsatra.nsp.android.ui.NspTheme

/**
 * The full-screen call screen that opens over the lock screen: the ringing call, then the in-call
 * screen once it is answered; it closes when the call is cleared.
 */
class IncomingCallActivity : ComponentActivity() {
    private val viewModel: AppViewModel by processAppViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 the manifest's showWhenLocked and turnScreenOn do this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        viewModel.onActiveCallCleared = ::finish
        setContent {
            NspTheme {
                val state by viewModel.state.collectAsState()
                Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    state.activeCall?.let { call ->
                        CallScreen(viewModel, call, WindowInsets.systemBars.asPaddingValues())
                    }
                }
            }
        }
        // A recreated activity (after rotation) keeps its view model and the call it already opened.
        if (savedInstanceState == null) openCall(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openCall(intent)
    }

    override fun onDestroy() {
        viewModel.onActiveCallCleared = null
        super.onDestroy()
    }

    private fun openCall(intent: Intent) {
        viewModel.openIncomingCallFromNotification(
            intent.getStringExtra(EXTRA_CALL_SESSION_ID),
            intent.getStringExtra(EXTRA_CALL_REMOTE_NUMBER),
        )
        // Without a call id there is no call to show: the screen closes as it does when a call is
        // cleared.
        if (viewModel.state.value.activeCall == null) finish()
    }
}
