/*
 * Shows the summary card for an app whose operations are still loading, passing a null count
 * instead of a number.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun LazyItemScope.AppDetailLoadingItem(app: InstalledApp) {
    AppSummaryCard(
        app = app,
        operationCount = null,
    )
}
