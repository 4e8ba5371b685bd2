/*
 * Clears the dragged row and its offset when the finger lifts; moves were already applied during
 * the drag.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

internal class FavoritesListDragEnd(
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
