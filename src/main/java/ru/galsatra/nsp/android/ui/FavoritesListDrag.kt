/*
 * Handles each drag step while favorites are reordered. It consumes the pointer change and adds
 * the vertical movement to the shared offset. It moves the dragged favorite by whole 68dp rows and
 * keeps the offset relative to the row's new slot.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import ru.galsatra.nsp.android.FavoriteContact

internal class FavoritesListDrag(
    private val scope: PointerInputScope,
    private val favorites: State<List<FavoriteContact>>,
    private val onMove: (Int, Int) -> Unit,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        change.consume()
        // Drag events that come before a start, or after end or cancel cleared draggedIndex, are
        // consumed but otherwise ignored.
        val current = draggedIndex.value ?: return
        dragOffsetY.value += dragAmount.y
        val rowHeight = with(scope) { 68.dp.toPx() }
        // Move the item once the drag has covered at least half a row.
        val delta = (dragOffsetY.value / rowHeight).roundToInt()
        if (delta != 0) {
            // At the first or last slot the target clamps to current, so nothing moves and the
            // offset keeps growing.
            val target = (current + delta).coerceIn(0, favorites.value.lastIndex)
            if (target != current) {
                onMove(current, target)
                draggedIndex.value = target
                // With rowHeight 136px and an offset of 70px, delta is 1, the item moves down one
                // slot, and the offset becomes -66px, which keeps the row under the finger.
                dragOffsetY.value -= (target - current) * rowHeight
            }
        }
    }
}
