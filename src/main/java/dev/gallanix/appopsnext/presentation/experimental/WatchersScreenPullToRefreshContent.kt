package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

private class WatchersScreenPullToRefreshContent(
    private val uiState: WatchersUiState,
    private val onRefresh: () -> Unit,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        pullToRefreshBox: BoxScope,
        composerParam: Composer,
        changed: Int,
    ) {
        val dirty = changed
        // Skips the body only when the change flags mark nothing as changed and the composer
        // allows skipping.
        if (dirty and 0x11 == 0x10 && composerParam.skipping) {
            composerParam.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -33546908,
                dirty,
                -1,
                "dev.gallanix.appopsnext.presentation.experimental.WatchersScreen.<anonymous>.<anonymous> (WatchersScreen.kt:74)",
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item { WatchersScreenHeader(uiState = uiState, onRefresh = onRefresh) }
            // Keys join uid and pid, so uid 10123 and pid 456 give "10123:456". Two owners sharing
            // both values would collide.
            items(
                uiState.owners.size,
                key = { uiState.owners[it].uid.toString() + ":" + uiState.owners[it].pid.toString() },
            ) { index ->
                WatcherOwnerItem(owner = uiState.owners[index])
            }
        }
        // Closes the trace section opened above, under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
