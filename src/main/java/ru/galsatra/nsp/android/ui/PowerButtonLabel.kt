package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.core.network.ModemControlAction

/**
 * Any action other than Enable shows the "Выключить" (switch off) label, so new enum values fall
 * there.
 */
internal class PowerButtonLabel(
    private val powerAction: ModemControlAction
) {
    @Composable
    fun RowScope.ButtonLabel() {
        Text(if (powerAction == ModemControlAction.Enable) "Включить" else "Выключить")
    }
}
