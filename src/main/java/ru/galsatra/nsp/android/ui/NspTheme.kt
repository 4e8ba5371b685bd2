/*
 * Defines the app's light and dark Material 3 color schemes and a theme wrapper that picks one
 * from the system dark-mode setting. Two helpers return container colors using the same dark-mode
 * test.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes override the same sixteen color roles; any role not listed keeps the default from
 * lightColorScheme or darkColorScheme.
 */
private val NspLightColors = lightColorScheme(
    primary = Color(0xFF007AFF),
    onPrimary = Color.White,
    secondary = Color(0xFF34C759),
    onSecondary = Color.White,
    tertiary = Color(0xFFFF9500),
    background = Color(0xFFF2F2F7),
    onBackground = Color(0xFF111111),
    surface = Color.White,
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFE5E5EA),
    onSurfaceVariant = Color(0xFF6C6C70),
    error = Color(0xFFFF3B30),
    onError = Color.White,
    errorContainer = Color(0xFFFFE5E3),
    onErrorContainer = Color(0xFFC60000),
    outlineVariant = Color(0xFFD1D1D6)
)

/**
 * The roles match the light scheme one to one, so a role added to only one scheme makes the light
 * and dark themes differ in which colors are customised.
 */
private val NspDarkColors = darkColorScheme(
    primary = Color(0xFF0A84FF),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF30D158),
    onSecondary = Color(0xFF001F0B),
    tertiary = Color(0xFFFF9F0A),
    background = Color(0xFF000000),
    onBackground = Color(0xFFF5F5F7),
    surface = Color.Black,
    onSurface = Color(0xFFF5F5F7),
    surfaceVariant = Color(0xFF2C2C2E),
    onSurfaceVariant = Color(0xFFAEAEB2),
    error = Color(0xFFFF453A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFF4A1110),
    onErrorContainer = Color(0xFFFFDAD6),
    outlineVariant = Color(0xFF3A3A3C)
)

@Composable
fun NspTheme(content: @Composable () -> Unit) {
    // Follows only the system dark-mode setting; nothing here lets the app force a scheme.
    val dark = isSystemInDarkTheme()
    // Typography is read from the enclosing MaterialTheme and passed through unchanged; at the top
    // level that is the Material default.
    MaterialTheme(
        colorScheme = if (dark) NspDarkColors else NspLightColors,
        typography = MaterialTheme.typography,
        content = content
    )
}

/** Фон модального [ModalBottomSheet] в светлой теме — на [androidx.compose.material3.ColorScheme.background]; в тёмной — как у [BottomSheetDefaults.ContainerColor]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun nspModalSheetContainerColor(): Color {
    // Uses the same system check as NspTheme, so inside NspTheme this branch matches the applied
    // scheme.
    val dark = isSystemInDarkTheme()
    return if (dark) BottomSheetDefaults.ContainerColor else MaterialTheme.colorScheme.background
}

/** Фон блока «сгруппированного списка»: в светлой теме — [MaterialTheme.colorScheme.surface], в тёмной — [MaterialTheme.colorScheme.surfaceVariant]. */
@Composable
fun nspGroupedBlockContainerColor(): Color {
    val dark = isSystemInDarkTheme()
    return if (dark) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
}
