/*
 * Lifts the row being dragged: it follows dragOffsetY, casts a shadow and grows slightly, while
 * other rows get no layer changes.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class FavoritesListItemLayer(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // dragOffsetY is read inside the layer block, so offset changes redraw only the layer.
        if (isDragging) {
            graphicsLayer.translationY = dragOffsetY.value
            graphicsLayer.shadowElevation = 12f
            graphicsLayer.scaleX = 1.015f
            graphicsLayer.scaleY = 1.015f
        }
    }
}
