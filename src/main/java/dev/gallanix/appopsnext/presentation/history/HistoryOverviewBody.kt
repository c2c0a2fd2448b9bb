package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class HistoryOverviewBody(
    private val rangedState: HistoryUiState,
    private val timeRange: HistoryTimeRange,
    private val onTimeRangeChange: (HistoryTimeRange) -> Unit,
    private val onPermissionSelected: (HistoryPermission) -> Unit,
    private val onPermissionOrderChanged: (List<String>) -> Unit,
) : (BoxScope, Composer, Int) -> Unit {
    /**
     * This fills the pull-to-refresh box and passes the callbacks through unchanged. rangedState
     * and timeRange are fixed at construction, so new values need a new instance.
     */
    override fun invoke(pullToRefreshBox: BoxScope, composer: Composer, changed: Int) {
        HistoryOverviewContent(
            rangedState = rangedState,
            timeRange = timeRange,
            onTimeRangeChange = onTimeRangeChange,
            onPermissionSelected = onPermissionSelected,
            onPermissionOrderChanged = onPermissionOrderChanged,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
