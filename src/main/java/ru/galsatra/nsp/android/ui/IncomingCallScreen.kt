/*
 * Shows an incoming call as a caller card above a pair of round reject and accept buttons, and
 * hands the user's choice back through the onReject and onAccept callbacks. IncomingCallScreen
 * holds the state. It looks up a contact name for the remote number and passes it to CallerCard.
 * It also runs an IncomingCallRingtonePlayer that rings only while the call is not busy and the
 * screen is at least STARTED. CallerCard picks a title and subtitle from that name, the call's
 * display name and its number, and RoundCallButton draws each action. While the call is busy, both
 * buttons are disabled and a spinner is shown.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import ru.galsatra.nsp.android.ActiveCallState
import ru.galsatra.nsp.android.IncomingCallRingtonePlayer
import ru.galsatra.nsp.android.formatPhoneNumberForDisplay
import ru.galsatra.nsp.android.initialsFromDisplayName

/**
 * Opaque colours given as RGB fractions: the green fills the accept button and the red fills the
 * reject button.
 */
val IosCallGreen = Color(0.2f, 0.65f, 0.28f)
val IosHangupRed = Color(0.9f, 0.23f, 0.18f)

@Composable
fun IncomingCallScreen(
    call: ActiveCallState,
    padding: PaddingValues,
    onContactLookup: (String) -> String? = { null },
    reloadKey: Int = 0,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    val remoteNumber = call.remoteNumber
    // Because remember is keyed on remoteNumber, a new number starts again from null, so a name
    // found for the previous number never shows while the new lookup runs.
    val contactName = remember(remoteNumber) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Each new call id builds a fresh player from the application context, and the
    // DisposableEffect below starts and stops it.
    val ringtonePlayer = remember(call.id) { IncomingCallRingtonePlayer(context.applicationContext) }

    // Runs again when the number changes or when reloadKey is changed. A blank number skips the
    // lookup and stores null, and so does a lookup that returns null, which leaves CallerCard to
    // fall back to the call's own fields.
    LaunchedEffect(remoteNumber, reloadKey) {
        contactName.value = call.remoteNumber
            .takeIf(String::isNotBlank)
            ?.let(onContactLookup)
    }

    // Only a screen that is shown rings: the app's screen under the call screen holds the same
    // ringing call.
    val isShown = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)
    // Keyed on call.id, isBusy and isShown: when the call turns busy or the screen is hidden,
    // onDispose stops the ringtone and the restarted effect does not start it again. Leaving the
    // screen also stops it.
    DisposableEffect(call.id, call.isBusy, isShown) {
        if (!call.isBusy && isShown) {
            ringtonePlayer.start()
        }
        onDispose { ringtonePlayer.stop() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(padding)
            .padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two weighted spacers share the free height 0.45 to 1, so the card sits about 31% of
        // the way down that space and the buttons are pushed to the bottom.
        Spacer(Modifier.weight(0.45f))

        CallerCard(
            call = call,
            contactName = contactName.value
        )

        Spacer(Modifier.weight(1f))

        // The spinner and its 22dp gap take their height from the weighted spacers, so the buttons
        // stay at the bottom and the card moves up.
        if (call.isBusy) {
            CircularProgressIndicator()
            Spacer(Modifier.height(22.dp))
        }

        // Two 82dp buttons with an 88dp gap form a group at least 252dp wide, centred as a whole.
        // The group is wider if a label is wider than its button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(88.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reject sits on the left and accept on the right. Both are disabled while the call is
            // busy, so neither callback can fire again until the busy state clears.
            RoundCallButton(
                label = "Сброс",
                icon = Icons.Rounded.CallEnd,
                containerColor = IosHangupRed,
                contentColor = Color.White,
                enabled = !call.isBusy,
                onClick = onReject
            )
            RoundCallButton(
                label = "Ответить",
                icon = Icons.Rounded.Call,
                containerColor = IosCallGreen,
                contentColor = Color.White,
                enabled = !call.isBusy,
                onClick = onAccept
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun CallerCard(
    call: ActiveCallState,
    contactName: String?
) {
    // The title takes the first non-blank value in order: the looked-up name, then the call's
    // display name, then the raw number. If the number is also blank, the fixed placeholder string
    // is used.
    val displayName = contactName?.takeIf { it.isNotBlank() }
        ?: call.remoteDisplayName?.takeIf { it.isNotBlank() }
        ?: call.remoteNumber.ifBlank { "Неизвестный номер" }
    // When the title came from a name, the subtitle shows the formatted number, or the raw number
    // if formatting gives blank. Otherwise the title already shows the number or the placeholder,
    // so the subtitle shows call.statusMessage.
    val statusText = if (contactName?.isNotBlank() == true || !call.remoteDisplayName.isNullOrBlank()) {
        call.remoteNumber.formatPhoneNumberForDisplay().ifBlank { call.remoteNumber }
    } else {
        call.statusMessage
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ContactAvatar(initials = initialsFromDisplayName(displayName), size = 86)
            Text(
                text = displayName,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = statusText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // The error line is composed only when errorMessage is non-null. An empty string still
            // adds an empty Text and its 16dp spacing.
            call.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@Composable
private fun RoundCallButton(
    label: String,
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // When disabled, the container drops to 38% alpha but keeps its hue, so red and green stay
        // recognisable.
        FilledTonalButton(
            onClick = onClick,
            modifier = Modifier.size(82.dp),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = containerColor,
                contentColor = contentColor,
                disabledContainerColor = containerColor.copy(alpha = 0.38f),
                disabledContentColor = contentColor.copy(alpha = 0.8f)
            )
        ) {
            // The label doubles as the content description, so screen readers announce the same
            // word that is shown under the button. The tint is set straight to contentColor, so
            // the icon does not take on disabledContentColor.
            Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(34.dp), tint = contentColor)
        }
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
