/*
 * Lets the user reorder permission rows in a lazy list by long-pressing and dragging them. The
 * gesture callbacks share three mutable states: the dragged row's operation name, its accumulated
 * vertical offset, and the displayed list, which is reordered live as the row moves. Ending the
 * drag reports the new order of operation names through the callback, while cancelling restores
 * the list from the UI state. Dragging near either edge of the viewport scrolls the list from a
 * launched coroutine.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryOverviewDragHandler(
  private val listState: LazyListState,
  private val draggedOperationName: MutableState<String?>,
  private val draggedOffset: MutableState<Float>,
  private val onPermissionOrderChanged: (List<String>) -> Unit,
  private val displayedPermissions: MutableState<List<PermissionHistory>>,
  private val uiState: HistoryUiState,
  private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // On drag start, the handler picks the visible item whose vertical span contains the press
    // point and whose key has the permission prefix. A press anywhere else leaves the name null,
    // so later drag events do nothing.
    detectDragGesturesAfterLongPress(
      onDragStart = { offset ->
        draggedOperationName.value =
          listState.layoutInfo.visibleItemsInfo
            .firstOrNull { item -> offset.y.toInt() in item.offset until (item.offset + item.size) && item.key.toString().startsWith("history_permission:") }
            ?.key
            ?.toString()
            ?.removePrefix("history_permission:")
        draggedOffset.value = 0f
      },
      onDragEnd = {
        if (draggedOperationName.value != null) {
          // The order is reported only when the drag started on a row. The callback receives the
          // operation names in their current displayed order.
          onPermissionOrderChanged(displayedPermissions.value.map { history -> history.permission.shellOperationName })
        }
        draggedOperationName.value = null
        draggedOffset.value = 0f
      },
      onDragCancel = {
        displayedPermissions.value = uiState.permissions
        draggedOperationName.value = null
        draggedOffset.value = 0f
      },
      onDrag = { change, dragAmount ->
        val permissionName = draggedOperationName.value ?: return@detectDragGesturesAfterLongPress
        change.consume()
        draggedOffset.value = draggedOffset.value + dragAmount.y

        val draggedItem = listState.layoutInfo.visibleItemsInfo
          .firstOrNull { item -> item.key == historyPermissionItemKey(permissionName) }
          ?: return@detectDragGesturesAfterLongPress
        val draggedCenter = draggedItem.offset + draggedItem.size / 2f + draggedOffset.value

        val targetItem = listState.layoutInfo.visibleItemsInfo
          .filter { item -> item.key.toString().startsWith("history_permission:") }
          .minByOrNull { item -> abs(draggedCenter - (item.offset + item.size / 2f)) }

        if (targetItem != null && targetItem.key != draggedItem.key) {
          val targetPermissionName = targetItem.key.toString().removePrefix("history_permission:")
          val fromIndex = displayedPermissions.value.indexOfFirst { history -> history.permission.shellOperationName == permissionName }
          val toIndex = displayedPermissions.value.indexOfFirst { history -> history.permission.shellOperationName == targetPermissionName }
          if (fromIndex >= 0 && toIndex >= 0) {
            val updatedList = displayedPermissions.value.toMutableList()
            val movedItem = updatedList.removeAt(fromIndex)
            updatedList.add(toIndex, movedItem)
            displayedPermissions.value = updatedList
            // After the swap, the row's layout slot becomes the target's slot, so the offset is
            // shifted by the gap between the two to keep the row under the finger. For example,
            // with an offset of -110, a row at 300 moving into the slot at 200 gets an offset of
            // -10.
            draggedOffset.value = draggedOffset.value + (draggedItem.offset - targetItem.offset)
          }
        }

        // Auto-scroll while the dragged item is near the viewport edges.
        val scrollBy = when {
          // Within 96 pixels of the viewport start, each drag event scrolls the list back by 24
          // pixels. Within 96 pixels of the end, it scrolls forward by 24.
          draggedCenter < listState.layoutInfo.viewportStartOffset + 96 -> -24f
          draggedCenter > listState.layoutInfo.viewportEndOffset - 96 -> 24f
          else -> 0f
        }
        if (scrollBy != 0f) {
          coroutineScope.launch { listState.scrollBy(scrollBy) }
        }
      },
    )
  }
}
