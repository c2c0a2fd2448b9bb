package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.appSortTimeText

/**
 * Draws row index of items; the package name takes the place of a selection count.
 */
class OtherTargetItem(
    private val items: List<InstalledApp>,
    private val sortOrder: AppSortOrder,
    private val others: List<InstalledApp>,
    private val onAppSelected: (InstalledApp) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope, index: Int
    ) {
        val app = items[index]
        val packageName = app.packageName
        val lastUpdated = appSortTimeText(app = app, sortOrder = sortOrder)
        val isFirst = index == 0
        // The last-row flag compares the index with others, not items.
        val isLast = index == others.lastIndex
        // Rebuilt only when onAppSelected or app changes, so onClick stays the same object across
        // recompositions.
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
}
