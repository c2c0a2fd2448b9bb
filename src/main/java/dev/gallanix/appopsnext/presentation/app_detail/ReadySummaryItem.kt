/*
 * Shows the summary card for a ready state's app with its total operation count, where the loading
 * item passes null instead.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReadySummaryItem(
    state: AppDetailUiState.Ready,
    totalOperationCount: Int,
) {
    AppSummaryCard(
        app = state.app,
        operationCount = totalOperationCount,
    )
}
