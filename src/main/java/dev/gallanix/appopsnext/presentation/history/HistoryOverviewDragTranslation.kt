/*
 * A graphics-layer block that shifts a list item vertically by the shared drag offset while it is
 * dragged, and leaves it at zero otherwise.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class HistoryOverviewDragTranslation(
    private val isDragging: Boolean,
    private val draggedOffsetState: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The state is read inside the layer block, so offset changes redraw the layer without
        // recomposing the item.
        graphicsLayer.translationY = if (isDragging) draggedOffset else 0f
    }

    private val draggedOffset: Float
        get() = draggedOffsetState.value
}
