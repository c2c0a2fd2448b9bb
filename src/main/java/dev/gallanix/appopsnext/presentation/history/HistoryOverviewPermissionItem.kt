package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class HistoryOverviewPermissionItem(
    private val items: List<Any?>,
    private val onPermissionSelected: (HistoryPermission) -> Unit,
    private val draggedOperationNameState: MutableState<String?>,
    private val draggedOffsetState: MutableState<Float>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The cast throws if the item at this index is not a PermissionHistory.
        val history = items[index] as PermissionHistory
        // Matching is by shell operation name, not by index, so the highlight follows the card as
        // it moves.
        val isDragging = history.permission.shellOperationName == draggedOperationNameState.value
        // The dragged card is raised to zIndex 1 so it draws over neighbours it passes.
        PermissionHistoryCard(
            history = history,
            onSelect = HistoryOverviewSelectAction(history, onPermissionSelected),
            isDragging = isDragging,
            modifier = Modifier
                .zIndex(if (isDragging) 1f else 0f)
                .graphicsLayer(HistoryOverviewDragTranslation(isDragging, draggedOffsetState)),
        )
    }
}
