/*
 * Installs long-press-then-drag reordering for one favorites row. The four handlers share the
 * draggedIndex and dragOffsetY states. Start records the row and zeroes the offset, drag adds up
 * the movement and moves the item, and end and cancel clear both.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import ru.galsatra.nsp.android.FavoriteContact

internal suspend fun PointerInputScope.detectFavoritesDrag(
    isEditMode: Boolean,
    index: State<Int>,
    draggedIndex: MutableState<Int?>,
    dragOffsetY: MutableState<Float>,
    favorites: State<List<FavoriteContact>>,
    onMove: (Int, Int) -> Unit,
) {
    // Outside edit mode the detector is never started, so a long press begins no drag.
    if (!isEditMode) return
    detectDragGesturesAfterLongPress(
        onDragStart = FavoritesListDragStart(index, draggedIndex, dragOffsetY),
        onDragEnd = FavoritesListDragEnd(draggedIndex, dragOffsetY),
        onDragCancel = FavoritesListDragCancel(draggedIndex, dragOffsetY),
        onDrag = FavoritesListDrag(this, favorites, onMove, draggedIndex, dragOffsetY),
    )
}
