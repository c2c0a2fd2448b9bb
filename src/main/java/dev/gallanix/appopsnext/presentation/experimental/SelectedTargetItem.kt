/*
 * Draws one selected-app row from the app at index, showing how many options are chosen for its
 * package and its sort-time text, with a reused click action and first/last flags.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.appSortTimeText
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.SelectedTargetItem(
    items: List<InstalledApp>,
    selectionByPackage: Map<String, Set<String>>,
    sortOrder: AppSortOrder,
    watched: List<InstalledApp>,
    onAppSelected: (InstalledApp) -> Unit,
    index: Int,
) {
    val app = items[index]
    val packageName = app.packageName
    val selectedOptions = stringResource(
        R.string.monitor_selected_count,
        selectionByPackage[packageName]?.size ?: 0,
    )
    val lastUpdated = appSortTimeText(app = app, sortOrder = sortOrder)
    val isFirst = index == 0
    // The last-row flag is judged by watched, so index must run over that list.
    val isLast = index == watched.lastIndex
    val onClick = remember(
        onAppSelected, app
    ) {
        AppSelectionAction(onAppSelected, app)
    }

    TargetRow(
        app = app,
        supportingText = selectedOptions,
        lastUpdatedText = lastUpdated,
        isFirst = isFirst,
        isLast = isLast,
        onClick = onClick,
    )
}
