package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * These lambdas are shared singletons in the same way as the favorites screen ones, and each keeps
 * its own fixed runtime key.
 */
object `ComposableSingletons$KeypadScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1360940631,
        false,
        @Composable fun RowScope.() {
            // The tint is hard-coded to white rather than taken from the theme, so it keeps the
            // same contrast against the call button's background in both light and dark themes.
            Icon(
                imageVector = Icons.Rounded.Phone,
                contentDescription = "\u0412\u044b\u0437\u043e\u0432",
                modifier = Modifier.size(34.dp),
                tint = Color.White
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val lambda_2: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1911829280,
        false,
        @Composable fun RowScope.() {
            // The AutoMirrored variant flips the backspace arrow in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Backspace,
                contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
                modifier = Modifier.size(32.dp)
            )
        }
    ) as @Composable RowScope.() -> Unit
}
