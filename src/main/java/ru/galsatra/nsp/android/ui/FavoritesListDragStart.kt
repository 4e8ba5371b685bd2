/*
 * Marks the row under the long press as dragged by reading its index at that moment, and zeroes
 * the offset; the touch position is unused.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class FavoritesListDragStart(
    private val index: State<Int>,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffsetY: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggedIndex.value = index.value
        dragOffsetY.value = 0f
    }
}
