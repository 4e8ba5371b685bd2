/*
 * Lays out the call-history detail content for the given calls inside a full-width surface with 28
 * dp rounded corners, coloured by callDetailBlockColor.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.galsatra.nsp.android.CallRecord

@Composable
internal fun CallHistoryDetailBlock(
    calls: List<CallRecord>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = callDetailBlockColor(),
        tonalElevation = 0.dp
    ) {
        CallHistoryDetailContent(calls)
    }
}
