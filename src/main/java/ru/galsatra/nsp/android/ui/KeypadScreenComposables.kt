/*
 * Holds icon-only content lambdas for the dial pad buttons. The RowScope receiver lets them fit a
 * button's content slot. The call icon is always white, whatever the theme.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The contents of the dial pad's call and backspace buttons, shared by every dial pad.
 */
internal val KeypadCallButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Phone,
        contentDescription = "\u0412\u044b\u0437\u043e\u0432",
        modifier = Modifier.size(34.dp),
        tint = Color.White
    )
}

/**
 * Sets no tint, so it takes the surrounding content color. The AutoMirrored icon flips in
 * right-to-left layouts. At 32dp it is 2dp smaller than the call icon.
 */
internal val KeypadBackspaceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.Backspace,
        contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
        modifier = Modifier.size(32.dp)
    )
}
