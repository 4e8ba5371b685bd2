/*
 * Draws a fixed confirm label inside a Row scope, colored by destructiveness.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConfirmButtonLabel(private val destructive: Boolean) {
    @Composable
    fun RowScope.ButtonLabel() {
        // Destructive actions use the theme error color, others use primary.
        Text("Подтвердить", color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}
