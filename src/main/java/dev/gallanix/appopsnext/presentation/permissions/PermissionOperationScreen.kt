/*
 * Lays out an operation's app list: a top bar, a row with search and mode filter, a
 * pull-to-refresh list and, in selection mode, a batch bar at the bottom. Filtering happens here:
 * the app list is narrowed by the query, then by each app's effective mode in uiState.states.
 * Selection, batch mode, query and filter live in saveable state keyed by the operation, so
 * opening another operation starts them afresh. Taps, mode changes and batch requests leave
 * through callbacks; batchState is only watched to end a selection this screen sent.
 */
package dev.gallanix.appopsnext.presentation.permissions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.AppListFilter
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_detail.BackNavigationIcon
import dev.gallanix.appopsnext.presentation.app_detail.BatchSelectionIcon
import dev.gallanix.appopsnext.presentation.app_detail.modeLabel
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.batch.BatchSelectionControls
import dev.gallanix.appopsnext.presentation.batch.stringSelectionSaver
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

/**
 * The apps of the selected user with their mode for the open operation ([uiState].operation):
 * search, a mode filter, one app's change through the mode-change dialog, and a selection that
 * applies one mode to many apps as a batch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermissionOperationScreen(
    uiState: PermissionBrowserState,
    appListState: AppListUiState,
    modeChangeState: AppOpModeChangeUiState,
    batchState: BatchOperationUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRefreshApps: () -> Unit,
    onModeChangeRequested: (InstalledApp, AppOpMode) -> Unit,
    onBatchRequested: (String, List<BatchOperationTarget>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no operation open the key is empty, and the saveable state below is still created under
    // it.
    val operation = uiState.operation.orEmpty()
    // Keyed by operation, so selection mode turns off when another operation opens.
    val selecting = rememberSaveable(operation) { mutableStateOf(false) }
    // Selected apps are kept by package name, and stringSelectionSaver lets the set survive
    // recreation.
    val selected = rememberSaveable(operation, stateSaver = stringSelectionSaver) {
        mutableStateOf(emptySet())
    }
    // IGNORE is the mode a new selection starts with for the batch.
    val batchMode = rememberSaveable(operation) { mutableStateOf(AppOpMode.IGNORE) }
    var query by rememberSaveable(operation) { mutableStateOf("") }
    // Null shows every mode.
    var modeFilter by rememberSaveable(operation) { mutableStateOf<AppOpMode?>(null) }
    // Set only when this screen sends a batch, so that only its own batch result ends the
    // selection.
    var awaitingBatchResult by rememberSaveable(operation) { mutableStateOf(false) }
    // A batch sent from here ends the selection and reads the modes again once it has finished.
    LaunchedEffect(batchState) {
        // Runs again for each new batchState.
        when {
            // For a Finished batch sent from here, selection mode ends, the chosen apps are
            // cleared, the wait stops and the modes are read again.
            awaitingBatchResult && batchState is BatchOperationUiState.Finished -> {
                selecting.value = false
                selected.value = emptySet()
                awaitingBatchResult = false
                onRefresh()
            }
            // A return to Idle without Finished also drops the wait.
            batchState is BatchOperationUiState.Idle -> awaitingBatchResult = false
        }
    }
    // Back first leaves selection mode and clears the chosen apps; only outside selection does it
    // leave the screen.
    BackHandler {
        if (selecting.value) {
            selecting.value = false
            selected.value = emptySet()
        } else {
            onBack()
        }
    }
    val states = uiState.states
    // The query is applied first, then the mode. With a filter set and states not loaded, no app
    // passes because every mode is null. Example: filter IGNORE keeps an app only if its effective
    // mode is IGNORE.
    val visibleApps = AppListFilter.apply(appListState.allApps, query).filter { app ->
        modeFilter == null || states?.effective(app.uid, app.packageName)?.mode == modeFilter
    }
    val title = permissionLabel(operation)
    // Editing needs loaded states, no load running and no change being applied.
    val canEdit = states != null && !uiState.loading && modeChangeState !is AppOpModeChangeUiState.Applying
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            operation,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    IconButton(
                        onClick = {
                            selecting.value = !selecting.value
                            selected.value = emptySet()
                        },
                    ) {
                        BatchSelectionIcon(selecting)
                    }
                },
            )
        },
        bottomBar = {
            if (selecting.value) {
                // Recomputed only when the apps, states, selection, operation or batch mode
                // change. With no states the list is empty.
                val targets = remember(appListState.allApps, states, selected.value, operation, batchMode.value) {
                    states?.let {
                        permissionBatchTargets(appListState.allApps, it, selected.value, operation, batchMode.value)
                    }.orEmpty()
                }
                // selectedTotal also counts apps hidden by the search or filter; the visible
                // counts cover only apps that pass both.
                BatchSelectionControls(
                    selectedTotal = selected.value.size,
                    selectedVisibleCount = visibleApps.count { it.packageName in selected.value },
                    visibleCount = visibleApps.size,
                    applyContent = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // awaitingBatchResult is set before the request goes out, so the
                            // LaunchedEffect can match the result to this batch.
                            PermissionBatchSelectionControls(
                                canEdit = canEdit,
                                batchMode = batchMode,
                                onBatchRequested = { batchTitle, batchTargets ->
                                    awaitingBatchResult = true
                                    onBatchRequested(batchTitle, batchTargets)
                                },
                                title = title,
                                targets = targets,
                            )
                        }
                    },
                    onClearSelection = {
                        selecting.value = false
                        selected.value = emptySet()
                    },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 18.dp),
            ) {
                CompactSearchField(
                    value = query,
                    onValueChange = { query = it },
                    label = stringResource(R.string.app_list_search_label),
                    modifier = Modifier.weight(1f),
                )
                ModeFilterMenu(modeFilter, onModeFilterChange = { modeFilter = it })
            }
            // The spinner follows uiState.loading, so it shows for any refresh, not only a pull.
            PullToRefreshBox(
                isRefreshing = uiState.loading,
                onRefresh = onRefresh,
                modifier = Modifier.weight(1f),
            ) {
                // The list receives the filtered apps, while the bottom bar's targets are built
                // from all apps and the selection.
                PermissionListContent(
                    listState = rememberLazyListState(),
                    uiState = uiState,
                    appListState = appListState,
                    onRefresh = onRefresh,
                    onRefreshApps = onRefreshApps,
                    visibleApps = visibleApps,
                    canEdit = canEdit,
                    modeChangeState = modeChangeState,
                    selecting = selecting,
                    selected = selected,
                    onModeChangeRequested = onModeChangeRequested,
                )
            }
        }
    }
}

/**
 * A drop-down with an all-modes entry followed by one entry for each AppOpMode in declaration
 * order. Each choice closes the menu.
 */
@Composable
private fun ModeFilterMenu(
    modeFilter: AppOpMode?,
    onModeFilterChange: (AppOpMode?) -> Unit,
) {
    // Remembered but not saved, so the menu is closed after recreation.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // The button shows the chosen mode, or the all-modes text when the filter is null.
            Text(modeFilter?.let { modeLabel(it) } ?: stringResource(R.string.permission_all_modes))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.permission_all_modes)) },
                onClick = {
                    expanded = false
                    onModeFilterChange(null)
                },
            )
            // Each entry reports its mode as the new filter.
            AppOpMode.entries.forEach { mode ->
                DropdownMenuItem(
                    text = { Text(modeLabel(mode)) },
                    onClick = {
                        expanded = false
                        onModeFilterChange(mode)
                    },
                )
            }
        }
    }
}
