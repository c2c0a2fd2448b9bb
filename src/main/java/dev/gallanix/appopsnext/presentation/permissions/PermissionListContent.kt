package dev.gallanix.appopsnext.presentation.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.components.appSortTimeText
import dev.gallanix.appopsnext.presentation.components.topFadingEdge

/**
 * Selection is stored by package name, so names stay in the set even while their app is filtered
 * out of visibleApps.
 */
@Composable
internal fun BoxScope.PermissionListContent(
    listState: LazyListState,
    uiState: PermissionBrowserState,
    appListState: AppListUiState,
    onRefresh: () -> Unit,
    onRefreshApps: () -> Unit,
    visibleApps: List<InstalledApp>,
    canEdit: Boolean,
    modeChangeState: AppOpModeChangeUiState,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    onModeChangeRequested: (InstalledApp, AppOpMode) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .topFadingEdge(listState),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Exactly one branch shows: a failure outranks loading and loading outranks empty, so a
        // list that is still loading never shows the empty message.
        when {
            uiState.failed || appListState.loadFailed -> item {
                RefreshErrorContent(
                    onRefresh = onRefresh,
                    appListState = appListState,
                    onRefreshApps = onRefreshApps,
                )
            }

            // This null check lets the final branch read uiState.states without its own null
            // guard.
            uiState.states == null || appListState.isLoading -> item {
                PermissionListLoadingContent()
            }

            // Reached only after both loads have finished without failure.
            visibleApps.isEmpty() -> item {
                PermissionListEmptyContent()
            }

            else -> items(
                items = visibleApps,
                key = ::PermissionItemKey,
                contentType = { null },
            ) { app ->
                PermissionAppListItem(
                    app = app,
                    mode = uiState.states.effective(app.uid, app.packageName),
                    runtimeGranted = uiState.runtimeGrants[app.packageName],
                    time = appSortTimeText(app, appListState.sortOrder),
                    canEdit = canEdit,
                    isEditing = (modeChangeState as? AppOpModeChangeUiState.Applying)
                        ?.request
                        ?.packageName == app.packageName,
                    // null while not in selection mode
                    isSelected = if (selecting.value) app.packageName in selected.value else null,
                    onSelectedChanged = remember(selected, app) {
                        { checked: Boolean ->
                            selected.value = if (checked) {
                                // Plus and minus build a new set, so the state sees a changed
                                // value; adding a present name or removing an absent one leaves it
                                // equal.
                                selected.value + app.packageName
                            } else {
                                selected.value - app.packageName
                            }
                        }
                    },
                    onModeSelected = remember(onModeChangeRequested, app) {
                        { mode -> onModeChangeRequested(app, mode) }
                    },
                )
            }
        }
    }
}
