/*
 * Renders a phone dial pad screen that either composes a number to dial or controls an active
 * call, depending on whether call is null. In dialing mode, key presses build a local number
 * string through appendDialpadSymbol, DialedNumberHeader shows it with a name from
 * onContactLookup, and the green button hands it to onDial. In call mode, the same key grid sends
 * each key to onDtmf, and InCallActionsRow offers hangup, mute and audio route choices. In both
 * modes a banner at the top can show the modem network type, the operator, a WAN route suffix and
 * signal bars computed from modem RSSI. The key grid and action rows are wrapped in
 * FixedCallControlsScale, so their size follows the device's stable density rather than the user's
 * font or display scaling.
 */
package ru.galsatra.nsp.android.ui

import android.util.DisplayMetrics
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import ru.galsatra.nsp.android.ActiveCallState
import ru.galsatra.nsp.android.AndroidAudioRoute
import ru.galsatra.nsp.android.formatPhoneNumberForDisplay
import ru.galsatra.nsp.android.sanitizedDialString
import ru.galsatra.nsp.android.core.network.ModemStatusResponse
import ru.galsatra.nsp.android.core.network.WANStatusResponse
import ru.galsatra.nsp.android.core.network.isUsingHuaweiAsDataExitRoute
import ru.galsatra.nsp.android.core.network.networkTypeLabel

@Composable
fun KeypadScreen(
    padding: PaddingValues,
    call: ActiveCallState? = null,
    onDtmf: (String) -> Unit = {},
    onHangup: () -> Unit = {},
    onAudioRoute: (AndroidAudioRoute) -> Unit = {},
    onToggleMute: () -> Unit = {},
    onContactLookup: (String) -> String? = { null },
    signalBars: Int = 0,
    prefill: String = "",
    modem: ModemStatusResponse? = null,
    wan: WANStatusResponse? = null,
    onDial: (String) -> Unit = {},
) {
    // The number being typed lives only in this composition, with no key, so a later change to
    // prefill does not replace text already typed.
    val dialedNumber = remember { mutableStateOf("") }
    val contactName = remember { mutableStateOf<String?>(null) }
    // The label is recomputed only when the modem or wan argument changes by equality, not on
    // every recomposition.
    val telemetryLabel = remember(modem, wan) {
        keypadTelemetryLabel(modem, wan)
    }
    // The lookup reruns whenever the typed number or signalBars changes, so a signal change also
    // refreshes the name; a blank number clears the name without calling onContactLookup.
    LaunchedEffect(dialedNumber.value, signalBars) {
        contactName.value = if (dialedNumber.value.isBlank()) null else onContactLookup(dialedNumber.value)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(padding)
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The banner's bars come from the modem's RSSI through getSignalBarCount, not from the
        // signalBars parameter; with no modem the level is 0.
        KeypadTelemetryBanner(telemetryLabel, modem?.let(ModemStatusResponse::getSignalBarCount) ?: 0)
        if (call == null) {
            // The gap shrinks when the banner is shown. Without a label, the banner's own 18dp
            // spacer plus this 56dp gives 74dp above the header.
            Spacer(Modifier.height(if (telemetryLabel == null) 56.dp else 18.dp))

            DialedNumberHeader(
                number = dialedNumber.value,
                contactName = contactName.value
            )
            // The weighted spacer takes all leftover height, which pushes the keypad and action
            // row to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            FixedCallControlsScale {
                // Both the tap and long-press paths append through appendDialpadSymbol, so a long
                // press on 0 adds "+" and the whole string is re-sanitized.
                KeypadGrid(
                    onKey = { dialedNumber.value = appendDialpadSymbol(dialedNumber.value, it) },
                    onPlus = { dialedNumber.value = appendDialpadSymbol(dialedNumber.value, it) }
                )
            }
            Spacer(Modifier.height(28.dp))

            FixedCallControlsScale {
                DialerActionsRow(
                    enabled = dialedNumber.value.isNotBlank(),
                    onSecondaryClick = { dialedNumber.value = dialedNumber.value.dropLast(1) },
                    onPrimaryClick = {
                        if (dialedNumber.value.isBlank()) {
                            dialedNumber.value = prefill
                        } else {
                            onDial(dialedNumber.value)
                        }
                    }
                )
            }
            Spacer(Modifier.height(28.dp))
        } else {
            // The in-call view gets the same top spacing rule, so the header sits at the same
            // height in both modes.
            InCallKeypadContent(
                call = call,
                onDtmf = onDtmf,
                onHangup = onHangup,
                onAudioRoute = onAudioRoute,
                onToggleMute = onToggleMute,
                onContactLookup = onContactLookup,
                signalBars = signalBars,
                topSpacing = if (telemetryLabel == null) 56.dp else 18.dp,
            )
        }
    }
}

/**
 * Shows the telemetry row of signal bars and a label; without a label it emits only an 18dp gap
 * and draws no bars at all.
 */
@Composable
private fun KeypadTelemetryBanner(
    label: String?,
    signalBars: Int,
) {
    if (label == null) {
        Spacer(Modifier.height(18.dp))
        return
    }

    val topPadding = 10.dp
    val spacing = 12.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = topPadding, bottom = spacing),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        KeypadSignalIndicator(
            level = signalBars,
            activeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
            inactiveColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.28f)
        )

        Spacer(Modifier.width(5.dp))

        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
private fun KeypadSignalIndicator(
    level: Int,
    activeColor: Color,
    inactiveColor: Color,
) {
    // Out-of-range levels are clamped, so 7 lights all four bars and -1 lights none.
    val clamped = level.coerceIn(0, 4)
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Four bars of rising height are drawn; bar i is active when i is below the clamped level,
        // so level 2 lights the 5dp and 8dp bars.
        listOf(5.dp, 8.dp, 11.dp, 14.dp).forEachIndexed { index, height ->
            Box(
                modifier = Modifier
                    .width(3.5.dp)
                    .height(height)
                    .background(
                        color = if (index < clamped) activeColor else inactiveColor,
                        shape = RoundedCornerShape(2.5.dp)
                    )
            )
        }
    }
}

/**
 * Shows the optional contact name above the formatted number being typed.
 */
@Composable
private fun DialedNumberHeader(
    number: String,
    contactName: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The name line is emitted even when there is no name, so its row stays in the column and
        // the number line does not shift when a name arrives.
        Text(
            text = contactName.orEmpty(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = formatPhoneNumberForKeypad(number).ifBlank { "Введите номер" },
            color = if (number.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineLarge.copy(
                fontSize = dialedNumberFontSize(number).sp
            ),
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

/**
 * Lays out KeypadRows as a 4×3 grid of round keys, with a tap handler on each key and a long-press
 * handler only on 0.
 */
@Composable
private fun KeypadGrid(
    onKey: (String) -> Unit,
    onPlus: ((String) -> Unit)? = null,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        KeypadRows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    DialpadButton(
                        key = key,
                        onClick = { onKey(key.value) },
                        onLongClick = if (key.value == "0") {
                            { onPlus?.invoke("+") ?: onKey(key.value) }
                        } else {
                            null
                        }
                    )
                }
            }
        }
    }
}

/**
 * A round key showing its symbol and optional letters; combinedClickable needs the experimental
 * foundation opt-in to take both tap and long-press callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DialpadButton(
    key: DialKey,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .size(DialpadButtonDiameter)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = key.value,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 37.sp,
                fontWeight = FontWeight.Normal
            )
            // Keys with blank letters (1, * and #) show only the symbol, centered in the circle.
            if (key.letters.isNotBlank()) {
                Text(
                    text = key.letters,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.7.sp
                )
            }
        }
    }
}

/**
 * A dial pad key: the symbol it enters and the letters printed under it.
 */
private data class DialKey(val value: String, val letters: String)

/**
 * These are the phone keypad rows; the "+" under 0 shows the symbol that a long press on that key
 * enters.
 */
private val KeypadRows = listOf(
    listOf(DialKey("1", ""), DialKey("2", "ABC"), DialKey("3", "DEF")),
    listOf(DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO")),
    listOf(DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ")),
    listOf(DialKey("*", ""), DialKey("0", "+"), DialKey("#", ""))
)

/**
 * Draws the call button centered between a blank spacer and a backspace button. Only the backspace
 * button follows enabled.
 */
@Composable
private fun DialerActionsRow(
    enabled: Boolean,
    onSecondaryClick: () -> Unit,
    onPrimaryClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This 62dp spacer mirrors the 62dp backspace button on the right, so with SpaceEvenly the
        // call button stays centered.
        Spacer(Modifier.size(62.dp))
        FilledTonalButton(
            onClick = onPrimaryClick,
            modifier = Modifier.size(DialpadButtonDiameter),
            enabled = true,
            shape = CircleShape,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = IosCallGreen,
                contentColor = Color.White
            ),
            content = KeypadCallButtonContent
        )
        FilledTonalButton(
            onClick = onSecondaryClick,
            modifier = Modifier.size(62.dp),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.Transparent
            ),
            content = KeypadBackspaceButtonContent
        )
    }
}

/**
 * Builds the in-call column: call header, optional error text, a DTMF key grid, the last sent
 * digit and the action row. It is a ColumnScope extension so it can place its children straight
 * into the caller's Column.
 */
@Composable
private fun ColumnScope.InCallKeypadContent(
    call: ActiveCallState,
    onDtmf: (String) -> Unit,
    onHangup: () -> Unit,
    onAudioRoute: (AndroidAudioRoute) -> Unit,
    onToggleMute: () -> Unit,
    onContactLookup: (String) -> String?,
    signalBars: Int,
    topSpacing: Dp,
) {
    // The state is keyed on the remote number, so a new number starts with no name until the
    // lookup effect sets one.
    val contactName = remember(call.remoteNumber) { mutableStateOf<String?>(null) }
    LaunchedEffect(call.remoteNumber, signalBars) {
        contactName.value = if (call.remoteNumber.isBlank()) null else onContactLookup(call.remoteNumber)
    }

    Spacer(Modifier.height(topSpacing))
    ActiveCallHeader(call = call, contactName = contactName.value)
    // The error line and its 8dp gap appear only while errorMessage is non-null.
    call.errorMessage?.let {
        Spacer(Modifier.height(8.dp))
        Text(
            text = it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
    Spacer(Modifier.height(38.dp))

    FixedCallControlsScale {
        // No onPlus is passed, so every key, including a long press on 0, goes to onDtmf as its
        // own symbol.
        KeypadGrid(onKey = onDtmf)
    }
    // The last DTMF digit sent is echoed under the grid when the call state carries one.
    call.lastDtmfDigit?.let {
        Spacer(Modifier.height(10.dp))
        Text(
            text = "DTMF: $it",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Spacer(Modifier.height(22.dp))

    FixedCallControlsScale {
        InCallActionsRow(
            call = call,
            enabled = !call.isBusy,
            onAudioRoute = onAudioRoute,
            onHangup = onHangup,
            onToggleMute = onToggleMute
        )
    }
    Spacer(Modifier.height(24.dp))
}

/**
 * Shows the call status line above the best available name for the remote party.
 */
@Composable
private fun ActiveCallHeader(
    call: ActiveCallState,
    contactName: String?,
) {
    // The name falls back in order: the non-blank contact name, then the non-blank
    // remoteDisplayName, then the formatted number, then "Неизвестный номер" when all of these are
    // blank.
    val displayName = contactName?.takeIf { it.isNotBlank() }
        ?: call.remoteDisplayName.takeIf { it.isNotBlank() }
        ?: formatPhoneNumberForKeypad(call.remoteNumber).ifBlank { "Неизвестный номер" }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = callHeaderStatusText(call),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = displayName,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineLarge,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Normal,
            maxLines = 2
        )
    }
}

/**
 * Lays out audio route, hangup and mute buttons with the same 22dp spacing as the key grid rows.
 */
@Composable
private fun InCallActionsRow(
    call: ActiveCallState,
    enabled: Boolean,
    onAudioRoute: (AndroidAudioRoute) -> Unit,
    onHangup: () -> Unit,
    onToggleMute: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.Top
    ) {
        AudioRouteButton(
            call = call,
            onAudioRoute = onAudioRoute
        )
        CallKitRoundButton(
            label = "Отбой",
            icon = Icons.Rounded.CallEnd,
            active = true,
            activeContainer = IosHangupRed,
            activeContent = Color.White,
            enabled = enabled,
            onClick = onHangup
        )
        CallKitRoundButton(
            label = "Выкл. звук",
            icon = Icons.Rounded.MicOff,
            active = call.isMicrophoneMuted,
            activeContainer = MaterialTheme.colorScheme.errorContainer,
            activeContent = MaterialTheme.colorScheme.onErrorContainer,
            enabled = true,
            onClick = onToggleMute
        )
    }
}

/**
 * Audio button that toggles speaker and earpiece, or opens a route menu when Bluetooth is among
 * the available routes.
 */
@Composable
private fun AudioRouteButton(
    call: ActiveCallState,
    onAudioRoute: (AndroidAudioRoute) -> Unit,
) {
    // The menu's open flag is local to this button and resets if the button leaves composition.
    val expanded = remember { mutableStateOf(false) }
    val hasBluetooth = call.availableAudioRoutes.any { it == AndroidAudioRoute.Bluetooth }
    Box(contentAlignment = Alignment.TopStart) {
        CallKitRoundButton(
            label = if (call.selectedAudioRoute == AndroidAudioRoute.Speaker) "Динамик" else "Аудио",
            icon = Icons.AutoMirrored.Rounded.VolumeUp,
            active = call.selectedAudioRoute == AndroidAudioRoute.Speaker,
            activeContainer = MaterialTheme.colorScheme.primaryContainer,
            activeContent = MaterialTheme.colorScheme.onPrimaryContainer,
            enabled = true,
            onClick = {
                // With Bluetooth available the route is picked from a menu, otherwise it toggles.
                if (hasBluetooth) {
                    expanded.value = true
                } else {
                    // Without Bluetooth, Speaker switches to Earpiece and any other route switches
                    // to Speaker.
                    onAudioRoute(
                        if (call.selectedAudioRoute == AndroidAudioRoute.Speaker) AndroidAudioRoute.Earpiece
                        else AndroidAudioRoute.Speaker
                    )
                }
            }
        )
        // The menu sits in the same Box, so it opens anchored to the button.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Only available routes are listed, in a fixed order. Each item shows the enum name,
            // the selected route is in bold, and choosing a route closes the menu before it is
            // reported.
            orderedAudioRoutes(call.availableAudioRoutes).forEach { route ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = route.name,
                            fontWeight = if (route == call.selectedAudioRoute) FontWeight.SemiBold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        expanded.value = false
                        onAudioRoute(route)
                    }
                )
            }
        }
    }
}

/**
 * A round icon button with a caption below. The caption uses requiredWidth of 112dp, wider than
 * the 86dp column, so it can extend past the column edges rather than wrap.
 */
@Composable
private fun CallKitRoundButton(
    label: String,
    icon: ImageVector,
    active: Boolean,
    activeContainer: Color,
    activeContent: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.width(DialpadButtonDiameter),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FilledTonalButton(
            onClick = onClick,
            modifier = Modifier.size(DialpadButtonDiameter),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = if (active) activeContainer else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (active) activeContent else MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = activeContainer.copy(alpha = 0.38f),
                disabledContentColor = activeContent.copy(alpha = 0.8f)
            )
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(34.dp))
        }
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.requiredWidth(CallControlLabelWidth),
            maxLines = 1,
            softWrap = false
        )
    }
}

// Lays out the controls at the device's stable density with no font scaling,
// so display-size and font-size settings don't change the control sizes.
@Composable
private fun FixedCallControlsScale(content: @Composable () -> Unit) {
    // The scale is pixels per dp from the stable device density; for example, a stable density of
    // 440 gives 440 / 160 = 2.75.
    val stableDensityScale = DisplayMetrics.DENSITY_DEVICE_STABLE / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = stableDensityScale,
            fontScale = 1f
        ),
        content = content
    )
}

/**
 * Orders routes as Bluetooth, Earpiece, Speaker and keeps only those in the set; for example,
 * {Speaker, Bluetooth} becomes [Bluetooth, Speaker].
 */
private fun orderedAudioRoutes(routes: Set<AndroidAudioRoute>): List<AndroidAudioRoute> =
    listOf(AndroidAudioRoute.Bluetooth, AndroidAudioRoute.Earpiece, AndroidAudioRoute.Speaker).filter { it in routes }

/**
 * Returns the elapsed active time as mm:ss, recomposing about once a second while the call is
 * active.
 */
@Composable
private fun callDurationText(call: ActiveCallState): String {
    // The clock state is keyed on call id and start time, so a new call or a new start time resets
    // it.
    val now = remember(call.id, call.activeStartedAtMillis) { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(call.id, call.activeStartedAtMillis, call.state) {
        // The loop uses the call captured when the effect launched; a change of id, start time or
        // state restarts the effect with the new values.
        while (call.activeStartedAtMillis != null && call.state == "active") {
            now.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val startedAt = call.activeStartedAtMillis ?: return "00:00"
    // Negative differences, such as a start time ahead of the clock, are clamped to zero. For
    // example, 125500 ms elapsed gives 125 s and "02:05".
    val seconds = (((now.value - startedAt).coerceAtLeast(0L)) / 1_000L).toInt()
    val minutes = seconds / 60
    // Minutes are not wrapped into hours, so 3725 s shows as "62:05".
    return "%02d:%02d".format(minutes, seconds % 60)
}

/**
 * Maps the call state to a status line; only an active call with a start time shows the running
 * duration.
 */
@Composable
private fun callHeaderStatusText(call: ActiveCallState): String {
    if (call.state == "active" && call.activeStartedAtMillis != null) {
        return "Соединен ${callDurationText(call)}"
    }
    return when (call.state) {
        "alerting_remote" -> "Ожидание ответа"
        "dialing", "dialing_remote" -> "Набор"
        "accepting", "media_connecting" -> "Подключение"
        "held" -> "Удержание"
        else -> call.statusMessage.ifBlank { call.state.ifBlank { "Подключение" } }
    }
}

private fun formatPhoneNumberForKeypad(rawNumber: String): String {
    return rawNumber.formatPhoneNumberForDisplay()
}

/**
 * Picks a font size in sp from the sanitized length; for example, 16 characters give 29 and 40
 * give 18.
 */
private fun dialedNumberFontSize(rawNumber: String): Int {
    return when (rawNumber.sanitizedDialString().length) {
        in 0..14 -> 32
        in 15..18 -> 29
        in 19..24 -> 25
        in 25..32 -> 21
        else -> 18
    }
}

private fun appendDialpadSymbol(current: String, symbol: String): String {
    // The whole string is re-sanitized on each key press, so anything sanitizedDialString drops
    // never reaches the state.
    return (current + symbol).sanitizedDialString()
}

/**
 * Joins the modem label and WAN suffix with a space, for example a network type, an upper-cased
 * provider and "-> " plus the data network type. Returns null when both parts are missing or
 * blank, which hides the banner.
 */
private fun keypadTelemetryLabel(
    modem: ModemStatusResponse?,
    wan: WANStatusResponse?,
): String? {
    val modemLabel = modem?.let(::getKeypadStatusLabel)?.takeIf(String::isNotBlank)
    val wanSuffix = wan?.let(::getKeypadDataRouteSuffix)
    return listOfNotNull(
        modemLabel?.takeIf(String::isNotBlank),
        wanSuffix?.takeIf(String::isNotBlank)
    ).joinToString(" ").ifBlank { null }
}

private fun getKeypadStatusLabel(modem: ModemStatusResponse): String {
    // Blank parts are skipped; a blank provider with a network type yields just the type, and both
    // blank yield "", which the caller filters out.
    val network = modem.networkTypeLabel.takeIf(String::isNotBlank)
    val operator = modem.providerName.takeIf(String::isNotBlank)?.uppercase(Locale.ROOT)
    return listOfNotNull(network, operator)
        .joinToString(" ")
}

/**
 * Converts modem signal readings to 0–4 bars, preferring rssiDbm and treating a value of 0 as
 * missing.
 */
private fun ModemStatusResponse.getSignalBarCount(): Int {
    val fromDbm = when {
        rssiDbm == 0 -> null
        // For example, -90 dBm falls under the -85 threshold and reaches -95, giving 3 bars, and
        // -120 dBm gives 0.
        rssiDbm >= -85 -> 4
        rssiDbm >= -95 -> 3
        rssiDbm >= -105 -> 2
        rssiDbm >= -112 -> 1
        else -> 0
    }
    val fromModem = when {
        // The raw rssi scale is used only when rssiDbm is 0; for example, rssi 12 gives 3 bars, 20
        // gives 4, and 0 or negative gives 0.
        fromDbm != null -> fromDbm
        rssi >= 16 -> 4
        rssi in 10..15 -> 3
        rssi in 5..9 -> 2
        rssi in 1..4 -> 1
        else -> 0
    }
    return fromModem.coerceIn(0, 4)
}

/**
 * Adds a suffix only when isUsingHuaweiAsDataExitRoute reports true and huaweiNetworkType is
 * non-blank; it is upper-cased with Locale.ROOT so the result does not depend on the device
 * locale.
 */
private fun getKeypadDataRouteSuffix(wan: WANStatusResponse): String? {
    if (!wan.isUsingHuaweiAsDataExitRoute()) return null
    val network = wan.huaweiNetworkType
        ?.takeIf(String::isNotBlank)
        ?.uppercase(Locale.ROOT)
        ?: return null
    return "-> $network"
}

/**
 * One diameter is shared by dial keys, the call button and in-call buttons, so the action rows
 * line up with the grid columns.
 */
private val DialpadButtonDiameter = 86.dp
private val CallControlLabelWidth = 112.dp
