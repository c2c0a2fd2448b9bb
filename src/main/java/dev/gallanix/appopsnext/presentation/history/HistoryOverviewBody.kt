/*
 * Wraps the overview content so that it can be called only inside a BoxScope. The receiver limits
 * where it is used; none of the box's alignment functions are called.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.gallanix.appopsnext.history.model.HistoryPermission

/**
 * This fills the pull-to-refresh box and passes the callbacks through unchanged.
 */
@Composable
internal fun BoxScope.HistoryOverviewBody(
    rangedState: HistoryUiState,
    timeRange: HistoryTimeRange,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
    onPermissionSelected: (HistoryPermission) -> Unit,
    onPermissionOrderChanged: (List<String>) -> Unit,
) {
    // Every argument is forwarded as given. Only the modifier is chosen here, and fillMaxSize
    // gives the content the box's full width and height.
    HistoryOverviewContent(
        rangedState = rangedState,
        timeRange = timeRange,
        onTimeRangeChange = onTimeRangeChange,
        onPermissionSelected = onPermissionSelected,
        onPermissionOrderChanged = onPermissionOrderChanged,
        modifier = Modifier.fillMaxSize(),
    )
}
