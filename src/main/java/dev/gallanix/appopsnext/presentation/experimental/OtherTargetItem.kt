/*
 * Draws one unselected-app row from the app at index, showing its package name and sort-time text,
 * and passes TargetRow a click action and first/last flags.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.appSortTimeText

@Composable
internal fun LazyItemScope.OtherTargetItem(
    items: List<InstalledApp>,
    sortOrder: AppSortOrder,
    others: List<InstalledApp>,
    onAppSelected: (InstalledApp) -> Unit,
    index: Int,
) {
    val app = items[index]
    val packageName = app.packageName
    val lastUpdated = appSortTimeText(app = app, sortOrder = sortOrder)
    val isFirst = index == 0
    // This flag is measured against others rather than items, so only the final index of others
    // marks the last row.
    val isLast = index == others.lastIndex
    // Keyed on callback and app, so the action is reused until either changes.
    val onClick = remember(
        onAppSelected, app
    ) {
        AppSelectionActionOthers(onAppSelected, app)
    }

    TargetRow(
        app = app,
        lastUpdatedText = lastUpdated,
        isFirst = isFirst,
        isLast = isLast,
        onClick = onClick,
        supportingText = packageName,
    )
}
