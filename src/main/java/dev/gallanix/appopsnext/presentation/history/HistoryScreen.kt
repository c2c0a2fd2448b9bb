/*
 * Draws the History tab, the detail screen for one operation, the per-app statistics screen and
 * their bottom-sheet dialogs. Data flows down as HistoryUiState or one PermissionHistory, and
 * every change goes back up through callbacks. Range and app filtering is done with HistoryFilter
 * inside remember blocks keyed on their inputs, so it reruns only when those inputs change. Each
 * screen keeps its dialog visibility in remembered booleans and draws the open dialogs after its
 * Scaffold. The overview list also keeps a local card order that a drag changes before the view
 * model persists it.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.history.model.displayName
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.CompactSearchField
import java.time.ZoneId

/**
 * The History tab: one card per chosen operation with its counts for the range, pull to refresh,
 * long-press drag to reorder, and the permission management and information dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HistoryOverviewScreen(
    uiState: HistoryUiState,
    timeRange: HistoryTimeRange,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
    onRefresh: () -> Unit,
    onPermissionSelected: (HistoryPermission) -> Unit,
    onPermissionsChanged: (List<String>) -> Unit,
    onPermissionOrderChanged: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: @Composable () -> Unit,
) {
    // Held with remember, not rememberSaveable, so an open dialog closes if the activity is
    // recreated.
    val showPermissionManagement = remember { mutableStateOf(false) }
    val showInformation = remember { mutableStateOf(false) }
    // The cards count only the events of the chosen range.
    val rangedState = remember(uiState, timeRange) {
        // The clock is read only when uiState or timeRange changes, so a range measured back from
        // now stays anchored to that moment until the next state or range change.
        val now = System.currentTimeMillis()
        val zoneId = ZoneId.systemDefault()
        // A null app filter keeps every app; only the permissions list is replaced, and every
        // other field of the state is copied unchanged.
        uiState.copy(permissions = uiState.permissions.map { HistoryFilter.apply(it, timeRange, null, now, zoneId) })
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.history_title)) },
                actions = { HistoryOverviewActions(showPermissionManagement, showInformation) },
            )
        },
        bottomBar = bottomBar,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The body gets the ranged copy, while the refresh indicator above reads isLoading
            // from the original state.
            HistoryOverviewBody(rangedState, timeRange, onTimeRangeChange, onPermissionSelected, onPermissionOrderChanged)
        }
    }
    if (showPermissionManagement.value) {
        // The dialog gets the unranged state because it needs only the selected operation names
        // and availablePermissions, which the range does not change.
        HistoryPermissionManagementDialog(uiState, onPermissionsChanged) { showPermissionManagement.value = false }
    }
    if (showInformation.value) {
        HistoryInformationDialog { showInformation.value = false }
    }
}

/**
 * Overview list: header items, then one keyed card per displayed operation, with one pointer
 * handler on the whole list for drag reordering.
 */
@Composable
internal fun HistoryOverviewContent(
    rangedState: HistoryUiState,
    timeRange: HistoryTimeRange,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
    onPermissionSelected: (HistoryPermission) -> Unit,
    onPermissionOrderChanged: (List<String>) -> Unit,
    modifier: Modifier,
) {
    // The list state is shared with the drag handler, which needs the visible item positions to
    // relate a pointer to a card.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Drag state is kept in remembered holders that the handler and each card both receive, so
    // they see the same values across recompositions.
    val draggedOperationName = remember { mutableStateOf<String?>(null) }
    val draggedOffset = remember { mutableStateOf(0f) }
    // Reordering moves cards here first; a new state from the view model starts over from it.
    val displayedPermissions = remember(rangedState.permissions) { mutableStateOf(rangedState.permissions) }
    val displayed = displayedPermissions.value
    // pointerInput restarts its gesture block only when rangedState changes; between restarts the
    // running handler keeps the objects it was built with, so the values it shares must stay
    // remembered holders.
    LazyColumn(
        state = listState,
        modifier = modifier.pointerInput(
            rangedState,
            HistoryOverviewDragHandler(
                listState,
                draggedOperationName,
                draggedOffset,
                onPermissionOrderChanged,
                displayedPermissions,
                rangedState,
                coroutineScope,
            ),
        ),
        contentPadding = historyContentPadding,
    ) {
        item { HistoryOverviewFilterItem(timeRange, rangedState, onTimeRangeChange) }
        // Shown only once at least one selected operation has a fetched snapshot.
        rangedState.updatedAtMillis?.let { updatedAt -> item { HistoryOverviewUpdatedItem(updatedAt) } }
        rangedState.failureReason?.let { reason -> item { HistoryOverviewFailureItem(reason) } }
        // Zero when nothing failed or when every read failed; the second case is reported by the
        // failure item above instead.
        if (rangedState.partialFailureCount > 0) {
            item { HistoryOverviewPartialFailureItem(rangedState) }
        }
        // Checks the local order rather than rangedState, so the hint follows whatever the cards
        // show.
        if (displayed.isEmpty()) {
            item { HistoryHint(stringResource(R.string.history_no_selected_permissions)) }
        } else {
            item {
                Column(Modifier.padding(bottom = 8.dp)) {
                    Text(stringResource(R.string.history_permission_list_title), style = MaterialTheme.typography.titleMedium)
                    HistoryHint(stringResource(R.string.history_reorder_permissions))
                }
            }
            // Keyed by operation name so a moved card keeps its identity; a lazy list throws on
            // duplicate keys, so one operation must not appear twice.
            items(
                count = displayed.size,
                key = { index -> historyPermissionItemKey(displayed[index].permission.shellOperationName) },
            ) { index ->
                HistoryOverviewPermissionItem(displayed, index, onPermissionSelected, draggedOperationName, draggedOffset)
            }
        }
    }
}

/**
 * One operation: range chips, counts, a seven-day chart and the timeline. Rows open their app;
 * the app count opens the app statistics.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PermissionHistoryDetailScreen(
    permission: HistoryPermission,
    history: PermissionHistory?,
    isLoading: Boolean,
    savingIndividualRecords: Boolean,
    timeRange: HistoryTimeRange,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
    appFilter: String?,
    onAppFilterChange: (String?) -> Unit,
    onBack: () -> Unit,
    onOpenAppStatistics: () -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes over the system back action while this screen is composed and routes it to onBack.
    BackHandler(onBack = onBack)
    val showInformation = remember { mutableStateOf(false) }
    val showAppFilter = remember { mutableStateOf(false) }
    // Null while there is no history, so the content can tell a missing history from an empty one.
    val filtered = remember(history, timeRange, appFilter) {
        history?.let { HistoryFilter.apply(it, timeRange, appFilter, System.currentTimeMillis(), ZoneId.systemDefault()) }
    }
    // Built from the range- and app-filtered events, so the timeline matches the counts.
    val timeline = remember(filtered) { HistoryFilter.timeline(filtered?.events.orEmpty()) }
    // The chart always spans seven days, so it ignores the range but follows the app filter.
    val chartEvents = remember(history, appFilter) {
        // For example, with a one-day range and no app filter, the chart still gets every event in
        // history.
        history?.events.orEmpty().filter { appFilter == null || it.app.packageName == appFilter }
    }
    val apps = remember(history) {
        // Keeps the first event's app for each package, then sorts case-insensitively by label.
        history?.events.orEmpty().map { it.app }.distinctBy { it.packageName }.sortedBy { it.label.lowercase() }
    }
    // Falls back to the package name when the chosen app has no events in the current history, and
    // to the all-apps text when there is no filter.
    val appFilterLabel = appFilter?.let { packageName -> apps.find { it.packageName == packageName }?.label ?: packageName }
        ?: stringResource(R.string.history_filter_all_apps)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { PermissionHistoryTitle(permission) },
                navigationIcon = { PermissionHistoryBackButton(onBack) },
                actions = { PermissionHistoryInfoAction(showInformation) },
            )
        },
    ) { padding ->
        PermissionHistoryDetailContent(
            contentPadding = padding,
            timeRange = timeRange,
            savingIndividualRecords = savingIndividualRecords,
            onTimeRangeChange = onTimeRangeChange,
            history = history,
            filtered = filtered,
            onAppsSelected = onOpenAppStatistics,
            chartEvents = chartEvents,
            appFilterLabel = appFilterLabel,
            appFilter = appFilter,
            isLoading = isLoading,
            timeline = timeline,
            onAppSelected = onAppSelected,
            hasIndividualRecords = history?.hasRawIntervalAccessEvent == true,
            showAppFilter = showAppFilter,
        )
    }
    if (showInformation.value) {
        HistoryInformationDialog { showInformation.value = false }
    }
    if (showAppFilter.value) {
        // Choosing "all apps" passes null; any choice also closes the sheet.
        HistoryAppFilterDialog(
            apps = apps,
            selected = appFilter,
            onSelect = { packageName ->
                onAppFilterChange(packageName)
                showAppFilter.value = false
            },
            onDismiss = { showAppFilter.value = false },
        )
    }
}

/** The apps that used one operation in the range, sortable by recency, accesses, denials or both. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HistoryAppStatisticsScreen(
    permission: HistoryPermission,
    timeRange: HistoryTimeRange,
    history: PermissionHistory?,
    onBack: () -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    val sortMenuExpanded = remember { mutableStateOf(false) }
    // rememberSaveable keeps the chosen order across recreation; it starts at most recent.
    val sortOrder = rememberSaveable { mutableStateOf(HistoryAppSort.RECENT) }
    // Summaries come from every event of history as passed in; timeRange reaches only the header.
    val summaries = remember(history) { appHistorySummaries(history?.events.orEmpty()) }
    // A new sort order only re-sorts the existing summaries and does not rebuild them.
    val sortedSummaries = remember(summaries, sortOrder.value) { sortOrder.value.sort(summaries) }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.history_distribution_title)) },
                navigationIcon = { PermissionHistoryBackButton(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = historyContentPadding,
        ) {
            item { AppStatisticsHeader(summaries, permission, timeRange, sortMenuExpanded, sortOrder) }
            // Only the hint is added in that case, because itemsIndexed on an empty list adds no
            // rows.
            if (sortedSummaries.isEmpty()) {
                item { HistoryHint(stringResource(R.string.history_apps_empty)) }
            }
            // Package plus uid, so one package under two uids gets two rows with distinct keys.
            itemsIndexed(
                items = sortedSummaries,
                key = { _, summary -> "${summary.app.packageName}:${summary.app.uid}" },
            ) { index, _ ->
                AppStatisticsRow(sortedSummaries, onAppSelected, sortedSummaries, index)
            }
        }
    }
}

/**
 * Secondary-colored body text used for hints and empty states.
 */
@Composable
private fun HistoryHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** What the history can and cannot tell. */
@Composable
private fun HistoryInformationDialog(onDismiss: () -> Unit) {
    // One paragraph per string resource, shown in this fixed order.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.history_information)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(
                    R.string.history_caveat_range,
                    R.string.history_caveat_individual,
                    R.string.history_caveat_intervals,
                    R.string.history_caveat_denials,
                    R.string.history_caveat_chart,
                    R.string.history_auto_refresh_summary,
                ).forEach { Text(stringResource(it)) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_got_it)) } },
    )
}

/**
 * Choose the shown operations. The draft starts from the current ones; Apply sends the draft in
 * catalogue order, Cancel drops it.
 */
@Composable
private fun HistoryPermissionManagementDialog(
    uiState: HistoryUiState,
    onPermissionsChanged: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both are remembered only while the sheet is composed, so reopening it starts from the
    // current selection with an empty query.
    val query = remember { mutableStateOf("") }
    val draftSelection = remember { mutableStateOf(uiState.permissions.map { it.permission.shellOperationName }.toSet()) }
    // getValue below always finds its key, because options filters the same list the map was built
    // from.
    val labels = uiState.availablePermissions.associateWith { it.displayName() }
    // A blank query shows everything; otherwise the trimmed query, for example "  loc " as "loc",
    // must appear case-insensitively in the label or the shell operation name.
    val options = uiState.availablePermissions.filter { permission ->
        query.value.isBlank() ||
            labels.getValue(permission).contains(query.value.trim(), ignoreCase = true) ||
            permission.shellOperationName.contains(query.value.trim(), ignoreCase = true)
    }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.history_manage_permissions)) },
        content = { HistoryPermissionManagementDialogContent(query, options, draftSelection)() },
        confirmButton = {
            TextButton(
                onClick = {
                    onPermissionsChanged(
                        uiState.availablePermissions.map { it.shellOperationName }.filter { it in draftSelection.value },
                    )
                    onDismiss()
                },
            ) { Text(stringResource(R.string.action_apply)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Pick one app of the history, or all apps. */
@Composable
private fun HistoryAppFilterDialog(
    apps: List<InstalledApp>,
    selected: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Reset whenever the sheet leaves composition.
    var query by remember { mutableStateOf("") }
    // Same matching as the permission dialog: trimmed and case-insensitive, against the label or
    // the package name.
    val shown = apps.filter {
        query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true)
    }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.history_filter_app_title)) },
        content = {
            Column {
                CompactSearchField(query, { query = it }, stringResource(R.string.history_filter_app_hint), Modifier.fillMaxWidth())
                // Caps the list at 420dp so a long app list scrolls inside the sheet.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp)) {
                    item {
                        // Always the first row, and checked when no app filter is set.
                        AppFilterOption(stringResource(R.string.history_filter_all_apps), selected == null) { onSelect(null) }
                    }
                    // Package names are unique here because the caller builds apps with distinctBy
                    // on packageName.
                    items(shown, key = { it.packageName }) { app ->
                        AppFilterOption(app.label, app.packageName == selected) { onSelect(app.packageName) }
                    }
                }
            }
        },
    )
}

@Composable
private fun AppFilterOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and its radio button call the same onClick, so tapping either one selects.
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { RadioButton(selected = selected, onClick = onClick) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
