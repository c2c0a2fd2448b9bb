/*
 * Renders one permission card of the reorderable history list. It decides from the shared dragged
 * operation name whether this card is the one being moved.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import dev.gallanix.appopsnext.history.model.HistoryPermission

@Composable
internal fun LazyItemScope.HistoryOverviewPermissionItem(
    items: List<PermissionHistory>,
    index: Int,
    onPermissionSelected: (HistoryPermission) -> Unit,
    draggedOperationNameState: MutableState<String?>,
    draggedOffsetState: MutableState<Float>,
) {
    // items[index] throws if index lies outside the list.
    val history = items[index]
    // Matching uses the shell operation name, not the position. The drag flag therefore stays with
    // the permission when the list order changes.
    val isDragging = history.permission.shellOperationName == draggedOperationNameState.value
    // zIndex 1 draws the dragged card above its neighbours as it passes over them. remember keeps
    // one click handler until history or the callback changes.
    PermissionHistoryCard(
        history = history,
        onSelect = remember(history, onPermissionSelected) { HistoryOverviewPermissionClick(history, onPermissionSelected) },
        isDragging = isDragging,
        modifier = Modifier
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer(HistoryOverviewDragTranslation(isDragging, draggedOffsetState)),
    )
}
