/*
 * Lays out the watchers screen body as one scrolling list: a header that gets the refresh
 * callback, then a row for each owner.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The list inside the watchers screen's pull-to-refresh box. */
@Composable
internal fun BoxScope.WatchersScreenPullToRefreshContent(
    uiState: WatchersUiState,
    onRefresh: () -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { WatchersScreenHeader(uiState = uiState, onRefresh = onRefresh) }
        // Each row is keyed by uid and pid, so uid 10 and pid 123 give "10:123". Lazy list keys
        // must be unique, so owners must not repeat a pair.
        items(
            uiState.owners.size,
            key = { uiState.owners[it].uid.toString() + ":" + uiState.owners[it].pid.toString() },
        ) { index ->
            WatcherOwnerItem(owner = uiState.owners[index])
        }
    }
}
