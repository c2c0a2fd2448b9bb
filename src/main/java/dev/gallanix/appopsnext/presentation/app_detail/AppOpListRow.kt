/*
 * Renders the row at index of the op list, deriving its progress and enabled state from the
 * in-flight request and batch mode. A tap goes either to batch selection, keyed by
 * batchSelectionKey, or to a mode-change request carrying the row's op name and scope with the old
 * and new mode.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

@Composable
internal fun LazyItemScope.AppOpListRow(
    items: List<AppOpDisplayItem>,
    applyingRequest: AppOpModeChangeRequest?,
    batchSelectionMode: Boolean,
    selectedBatchKeys: Set<String>,
    onBatchSelectionChange: (String, Boolean) -> Unit,
    onModeChangeRequested: (String, AppOpScope, AppOpMode, AppOpMode) -> Unit,
    index: Int,
) {
        // index must lie within items, or this throws.
        val item = items[index]
        // Only the row matching the in-flight request shows progress; rows match nothing when no
        // request is pending.
        val isApplying = applyingRequest?.matches(item) == true
        // Every row is disabled while any request is applying or batch selection is on.
        val isEnabled = applyingRequest == null && !batchSelectionMode
        AppOpListItem(
            item = item,
            isApplying = isApplying,
            editEnabled = isEnabled,
            selectedForBatch = if (batchSelectionMode) {
                // Null outside batch mode; inside it, whether this row's key is among the selected
                // keys.
                batchSelectionKey(item) in selectedBatchKeys
            } else {
                null
            },
            onBatchSelectionChange = { selected ->
                onBatchSelectionChange(batchSelectionKey(item), selected)
            },
            onModeSelected = { originalMode, targetMode ->
                onModeChangeRequested(
                    item.operationName,
                    item.scope,
                    originalMode,
                    targetMode,
                )
            },
        )
}
