/*
 * Clears the dragged row and its offset when the gesture is cancelled, the same reset as a normal
 * end.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

internal class FavoritesListDragCancel(
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        draggedIndex.value = null
        dragOffsetY.value = 0f
    }
}
