/*
 * Places the shared AppSortMenu in a top bar row, passing the current sort order and its change
 * callback straight through, so the caller keeps the sort state.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.presentation.components.AppSortMenu

/** Top bar action showing the app sort menu. */
@Composable
internal fun RowScope.MonitorTargetsSortAction(
    sortOrder: AppSortOrder,
    onSortOrderChange: (AppSortOrder) -> Unit,
) {
    AppSortMenu(
        sortOrder,
        onSortOrderChange,
    )
}
