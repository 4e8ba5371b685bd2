/*
 * Holds fixed Compose content lambdas (a field placeholder, two icons and button labels) for
 * screens to pass into slot parameters. Colors are read from MaterialTheme.colorScheme during
 * composition, so they follow the active theme.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Uses the theme's outline color instead of the default content color, which sets the hint apart
 * from entered text.
 */
internal val MessageFieldPlaceholder: @Composable () -> Unit = {
    Text(
        text = "\u041f\u043e\u043b\u0435",
        color = MaterialTheme.colorScheme.outline
    )
}

/**
 * Sized 24dp and tinted with the theme's error color; contentDescription gives accessibility
 * services a label for the icon.
 */
internal val FavoriteRemoveIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.RemoveCircle,
        contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * At 28dp this is 4dp larger than the remove icon, tinted with the primary color.
 */
internal val FavoriteInfoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
        modifier = Modifier.size(28.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so it can be passed in
 * directly.
 */
internal val BackButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u041d\u0430\u0437\u0430\u0434",
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * A single space drawn transparent takes up layout space without showing anything.
 */
internal val BackButtonBalanceContent: @Composable RowScope.() -> Unit = {
    Text(
        text = " ",
        color = Color.Transparent
    )
}

/**
 * Sets no color, so the enclosing button's content color applies.
 */
internal val ContactsAllowButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c")
}

internal val ContactsRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}
