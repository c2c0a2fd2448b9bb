/*
 * Handles long-press dragging to reorder template rules in a lazy list. Drag start picks the
 * visible rule row under the pointer and records its operation name. Each move adds to the shared
 * offset, swaps the row in displayedRules with the nearest rule row and may auto-scroll. Ending
 * the drag reports the new order through onRuleOrderChange, while cancelling restores
 * template.rules; both clear the dragged name and the offset.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TemplateEditorPointerInput(
    private val listState: LazyListState,
    private val draggedOperationName: MutableState<String?>,
    private val draggedOffset: MutableState<Float>,
    private val onRuleOrderChange: (List<String>) -> Unit,
    private val displayedRules: MutableState<List<PermissionTemplateRule>>,
    private val template: PermissionTemplate,
    private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectDragGesturesAfterLongPress(
        onDragStart = { pointerOffset ->
                        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                            pointerOffset.y.toInt() in item.offset until (item.offset + item.size) &&
                                item.key.toString().startsWith("template-rule:")
                        }
                        draggedOperationName.value =
                            item?.key?.toString()?.removePrefix("template-rule:")
                        draggedOffset.value = 0f
                    },
        onDragEnd = {
                        onRuleOrderChange(displayedRules.value.map { rule -> rule.stableOperationName })
                        draggedOperationName.value = null
                        draggedOffset.value = 0f
                    },
        onDragCancel = {
                        displayedRules.value = template.rules
                        draggedOperationName.value = null
                        draggedOffset.value = 0f
                    },
        onDrag = onDrag@{ change, dragAmount ->
                        change.consume()
                        // A drag that began outside any rule row leaves the name null, so every
                        // move of that drag is ignored.
                        val operationName = draggedOperationName.value ?: return@onDrag
                        draggedOffset.value += dragAmount.y

                        // The dragged row can scroll out of the visible items; when it has, this
                        // move does nothing.
                        val currentItem = listState.layoutInfo.visibleItemsInfo
                            .firstOrNull { item -> item.key == ruleItemKey(operationName) }
                            ?: return@onDrag
                        // Example: a row at offset 200 with size 80, dragged 50 px down, has its
                        // center at 290.
                        val draggedItemCenter = currentItem.offset + currentItem.size / 2f +
                            draggedOffset.value
                        // The dragged row is one of the candidates, so a swap happens only once
                        // another rule row's center lies closer.
                        val targetItem = listState.layoutInfo.visibleItemsInfo
                            .filter { item -> item.key.toString().startsWith("template-rule:") }
                            .minByOrNull { item ->
                                abs(draggedItemCenter - (item.offset + item.size / 2f))
                            }
                        if (targetItem != null && targetItem.key != currentItem.key) {
                            val targetOperationName =
                                targetItem.key.toString().removePrefix("template-rule:")
                            val fromIndex = displayedRules.value
                                .indexOfFirst { rule -> rule.stableOperationName == operationName }
                            val targetIndex = displayedRules.value
                                .indexOfFirst { rule -> rule.stableOperationName == targetOperationName }
                            if (fromIndex >= 0 && targetIndex >= 0) {
                                val updated = displayedRules.value.toMutableList()
                                // Removing first and then inserting at the target index moves one
                                // rule; with A,B,C,D, moving index 1 to 3 gives A,C,D,B.
                                updated.add(targetIndex, updated.removeAt(fromIndex))
                                displayedRules.value = updated
                                // After the swap the row is laid out in the target's slot, so the
                                // offset is shifted back to keep the row under the pointer; with
                                // rows at 200 and 280 and an offset of 90, the offset becomes 10.
                                draggedOffset.value += currentItem.offset - targetItem.offset
                            }
                        }

                        // Scroll the list when the dragged item nears the top or bottom edge
                        val edgeSize = 96
                        // Within 96 px of either viewport edge the list scrolls by -24 near the
                        // top and by 24 near the bottom on each drag event.
                        val autoScroll = when {
                            draggedItemCenter < listState.layoutInfo.viewportStartOffset +
                                edgeSize -> -24f

                            draggedItemCenter > listState.layoutInfo.viewportEndOffset -
                                edgeSize -> 24f

                            else -> 0f
                        }
                        if (autoScroll != 0f) {
                            // onDrag is not a suspending callback, so each scroll step runs in its
                            // own coroutine, one for each qualifying event.
                            coroutineScope.launch {
                                scrollListBy(listState, autoScroll)
                            }
                        }
                    },
    )
}
