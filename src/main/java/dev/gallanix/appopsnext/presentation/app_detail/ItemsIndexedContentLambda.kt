package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

private class ItemsIndexedContentLambda(
    private val items: List<AppOpDisplayItem>,
    private val applyingRequest: AppOpModeChangeRequest?,
    private val batchSelectionMode: Boolean,
    private val selectedBatchKeys: Set<String>,
    private val onBatchSelectionChange: (String, Boolean) -> Unit,
    private val onModeChangeRequested: (String, AppOpScope, AppOpMode, AppOpMode) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Only the row matching the in-flight request shows progress; rows match nothing when no
        // request is pending.
        val isApplying = applyingRequest?.matches(item) == true
        // Every row is disabled while any request is applying or batch selection is on.
        val isEnabled = applyingRequest == null && !batchSelectionMode
        AppOpListItem(
            display = item,
            isApplying = isApplying,
            isEnabled = isEnabled,
            isBatchSelected = if (batchSelectionMode) {
                batchSelectionKey(item) in selectedBatchKeys
            } else {
                null
            },
            onBatchSelectionClick = { selected ->
                onBatchSelectionChange(batchSelectionKey(item), selected)
            },
            onModeChange = { originalMode, targetMode ->
                onModeChangeRequested(
                    item.operationName,
                    item.scope,
                    originalMode,
                    targetMode,
                )
            },
        )
    }
}
