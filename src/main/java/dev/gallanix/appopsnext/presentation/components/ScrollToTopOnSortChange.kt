package dev.gallanix.appopsnext.presentation.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import dev.gallanix.appopsnext.apps.AppSortOrder

/**
 * Scrolls [listState] back to the first item when [sortOrder] changes; the first composition and
 * recreation keep the current position.
 */
@Composable
fun ScrollToTopOnSortChange(sortOrder: AppSortOrder, listState: LazyListState) {
    var lastOrder by rememberSaveable { mutableStateOf(sortOrder) }
    LaunchedEffect(sortOrder) {
        if (lastOrder != sortOrder) {
            lastOrder = sortOrder
            listState.scrollToItem(0)
        }
    }
}
