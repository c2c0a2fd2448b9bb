/*
 * Renders the visible apps as a scrolling column keyed by package name, with a placeholder row
 * when none are visible. In batch mode a row click changes the row's membership in the
 * caller-owned selection set instead of opening the app, so selection state lives with the caller
 * and changes only through the callbacks.
 */
package dev.gallanix.appopsnext.presentation.app_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.topFadingEdge

@Composable
internal fun BoxScope.AppListItems(
    listState: LazyListState,
    uiState: AppListUiState,
    batchSelectionMode: Boolean,
    selectedPackages: Set<String>,
    onBatchSelectionChange: (String, Boolean) -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .topFadingEdge(listState),
        state = listState,
        contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The placeholder is added as an extra item rather than replacing the list, so the fading
        // edge and padding still apply, and the items call below then adds nothing.
        if (uiState.visibleApps.isEmpty()) {
            item {
                EmptyAppList()
            }
        }
        // Keys must be unique: duplicate package names in visibleApps would make the list throw.
        items(
            items = uiState.visibleApps,
            key = { app -> app.packageName },
        ) { app ->
            InstalledAppListItem(
                app = app,
                sortOrder = uiState.sortOrder,
                selectedForBatch = if (batchSelectionMode) {
                    // True or false sets the row's checkbox, while null tells the row that batch
                    // mode is off; with selectedPackages {"a.b"}, only that row shows as checked.
                    app.packageName in selectedPackages
                } else {
                    null
                },
                onClick = {
                    // In batch mode a click toggles the selection instead of opening the app
                    if (batchSelectionMode) {
                        // Sends the state the row should switch to: an unselected package gets
                        // true, a selected one false.
                        onBatchSelectionChange(app.packageName, app.packageName !in selectedPackages)
                    } else {
                        onAppSelected(app)
                    }
                },
                onBatchSelectionChange = { checked -> onBatchSelectionChange(app.packageName, checked) },
            )
        }
    }
}
