/*
 * Renders the installed-app screen: a scaffold with a top bar, an apps/permissions tab row, and a
 * body showing either the permission content, a full-screen loading or failure view, or a
 * searchable, pull-to-refresh app list. AppListScreen keeps the batch-selection state (mode,
 * selected package names, picker visibility, awaited result) and passes it down through
 * AppListScaffoldContent to AppListContent as plain values and change callbacks. Picking a
 * template marks a batch result as awaited and hands the selected apps to the caller. When
 * batchState later reaches Finished, the selection and selection mode are cleared. After each
 * load, the selection is trimmed to packages still in allApps.
 */
package dev.gallanix.appopsnext.presentation.app_list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.AndroidUser
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.batch.BatchSelectionControls
import dev.gallanix.appopsnext.presentation.batch.TemplatePickerDialog
import dev.gallanix.appopsnext.presentation.batch.stringSelectionSaver
import dev.gallanix.appopsnext.presentation.components.AppIcon
import dev.gallanix.appopsnext.presentation.components.CompactSearchField
import dev.gallanix.appopsnext.presentation.components.ScrollToTopOnSortChange
import dev.gallanix.appopsnext.presentation.components.appSortTimeText
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

/**
 * Owns only the batch-selection state and turns user input into the caller's callbacks. The app
 * data, the batch progress and the tab choice all come in as parameters, so the caller decides
 * what each action actually does.
 */
@Composable
fun AppListScreen(
    uiState: AppListUiState,
    batchState: BatchOperationUiState,
    onSearchQueryChange: (String) -> Unit,
    onSortOrderChange: (AppSortOrder) -> Unit,
    onRefresh: () -> Unit,
    onUserSelected: (Int?) -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    templates: List<PermissionTemplate>,
    onTemplateApplyRequested: (PermissionTemplate, List<InstalledApp>) -> Unit,
    permissionTab: Boolean,
    onPermissionTabChange: (Boolean) -> Unit,
    onPermissionInfo: () -> Unit,
    permissionContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: @Composable () -> Unit = {}
) {
    var batchSelectionMode by rememberSaveable { mutableStateOf(false) }
    // The selection holds package names rather than InstalledApp objects, so it can be matched
    // against the new app objects a reload produces. Matching is by name alone, including in the
    // filter that builds the list handed to onTemplateApplyRequested.
    var selectedPackages by rememberSaveable(stateSaver = stringSelectionSaver) {
        mutableStateOf<Set<String>>(emptySet())
    }
    var showTemplatePicker by rememberSaveable { mutableStateOf(false) }
    // This flag is true only after this screen has asked for a template to be applied. Because of
    // that, a Finished state the screen did not request leaves the user's selection untouched.
    var awaitingBatchResult by rememberSaveable { mutableStateOf(false) }
    // Leave selection mode once a requested batch operation has finished
    LaunchedEffect(batchState) {
        // The effect reruns for each new batchState value. On Finished after this screen's own
        // request, it clears the mode, the selection and the flag. Returning to Idle only drops
        // the flag, so a later Finished no longer clears anything. Any other state changes
        // nothing.
        when {
            awaitingBatchResult && batchState is BatchOperationUiState.Finished -> {
                batchSelectionMode = false
                selectedPackages = emptySet()
                awaitingBatchResult = false
            }

            batchState is BatchOperationUiState.Idle -> awaitingBatchResult = false
        }
    }
    // Back leaves selection mode only when nothing else should take it first: not on the permissions tab,
    // and not while the template picker dialog is open.
    BackHandler(batchSelectionMode && !permissionTab && !showTemplatePicker) {
        batchSelectionMode = false
        selectedPackages = emptySet()
    }
    // These sets are rebuilt on every recomposition. visiblePackages holds what the current search
    // shows; allPackages holds every loaded app.
    val visiblePackages = uiState.visibleApps.mapTo(mutableSetOf(), InstalledApp::packageName)
    val allPackages = uiState.allApps.mapTo(mutableSetOf(), InstalledApp::packageName)
    // Runs again when the package set or the loading flag changes, and trims only once a load has
    // ended. For example, a selection of {a, b} after a reload that yields {a, c} becomes {a}.
    LaunchedEffect(allPackages, uiState.isLoading) {
        if (!uiState.isLoading) selectedPackages = selectedPackages.intersect(allPackages)
    }
    // Toggling selection mode from the top bar resets the selection in both directions, so
    // entering the mode always starts empty.
    Scaffold(
        modifier = modifier,
        topBar = {
            AppListTopBar(
                uiState = uiState,
                batchSelectionMode = batchSelectionMode,
                onUserSelected = onUserSelected,
                onBatchSelectionModeChange = {
                    batchSelectionMode = it
                    selectedPackages = emptySet()
                },
                permissionTab = permissionTab,
                onSortOrderChange = onSortOrderChange,
                onPermissionInfo = onPermissionInfo
            )
        },
        bottomBar = bottomBar
    ) { scaffoldPadding ->
        AppListScaffoldContent(
            modifier = Modifier.padding(scaffoldPadding),
            permissionTab = permissionTab,
            permissionContent = permissionContent,
            uiState = uiState,
            onRefresh = onRefresh,
            onSearchQueryChange = onSearchQueryChange,
            onAppSelected = onAppSelected,
            selectedPackages = selectedPackages,
            onSelectedPackagesChange = {
                selectedPackages = it
            },
            onApplyTemplate = { showTemplatePicker = true },
            visiblePackages = visiblePackages,
            onPermissionTabChange = onPermissionTabChange,
            batchSelectionMode = batchSelectionMode
        )
    }
    // The dialog sits outside the Scaffold and overlays the whole screen. In onSelect,
    // awaitingBatchResult is set before the caller is invoked, so the flag is already true
    // whenever the resulting Finished state arrives. The apps passed on come from allApps, so
    // selected apps hidden by the current search are included.
    if (showTemplatePicker) {
        TemplatePickerDialog(
            templates = templates,
            onSelect = { template ->
                showTemplatePicker = false
                awaitingBatchResult = true
                onTemplateApplyRequested(
                    template,
                    uiState.allApps.filter { it.packageName in selectedPackages }
                )
            },
            onDismiss = { showTemplatePicker = false }
        )
    }
}

/**
 * The apps / permissions tabs over either the permission content or the app list. permissionTab is the
 * permissions tab; batchSelectionMode is the app list's selection mode.
 */
@Composable
private fun AppListScaffoldContent(
    modifier: Modifier,
    permissionTab: Boolean,
    permissionContent: @Composable () -> Unit,
    uiState: AppListUiState,
    onRefresh: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    selectedPackages: Set<String>,
    onSelectedPackagesChange: (Set<String>) -> Unit,
    onApplyTemplate: () -> Unit,
    visiblePackages: Set<String>,
    onPermissionTabChange: (Boolean) -> Unit,
    batchSelectionMode: Boolean
) {
    Column(modifier = modifier.fillMaxSize()) {
        // The tab index follows permissionTab: 0 is the app list and 1 is the permissions tab.
        PrimaryTabRow(
            selectedTabIndex = if (permissionTab) 1 else 0,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            AppListTabsContent(permissionTab, onPermissionTabChange)
        }
        // weight(1f) gives the body all the height left under the tab row, and every branch below
        // reuses this modifier.
        val contentModifier = Modifier.weight(1f).fillMaxWidth()
        when {
            permissionTab -> Box(contentModifier) { permissionContent() }
            // Loading and failure take the whole body only while nothing was loaded yet; a
            // refresh over a loaded list keeps the list and its pull indicator.
            uiState.totalAppCount == 0 && uiState.loadFailed -> LoadFailureContent(
                onRetry = onRefresh,
                modifier = contentModifier
            )
            // Failure is checked before loading. With no apps loaded, loadFailed wins even if
            // isLoading is also true. With zero apps and neither flag set, the code falls through
            // to AppListContent.
            uiState.totalAppCount == 0 && uiState.isLoading -> LoadingContent(contentModifier)
            else -> AppListContent(
                uiState = uiState,
                onRefresh = onRefresh,
                onSearchQueryChange = onSearchQueryChange,
                onAppSelected = onAppSelected,
                batchMode = batchSelectionMode,
                selectedPackages = selectedPackages,
                onBatchSelectionChange = { packageName, checked ->
                    onSelectedPackagesChange(
                        if (checked) selectedPackages + packageName else selectedPackages - packageName
                    )
                },
                onApplyTemplate = onApplyTemplate,
                // Clearing drops the selected apps the search shows; with no search every app is
                // visible, so the whole selection goes.
                onClearSelection = { onSelectedPackagesChange(selectedPackages - visiblePackages) },
                modifier = contentModifier
            )
        }
    }
}

/**
 * Stacks the search field, an optional count line, the pull-to-refresh list and, in batch mode
 * only, the selection controls at the bottom.
 */
@Composable
private fun AppListContent(
    uiState: AppListUiState,
    onRefresh: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    batchMode: Boolean,
    selectedPackages: Set<String>,
    onBatchSelectionChange: (String, Boolean) -> Unit,
    onApplyTemplate: () -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same list state goes to ScrollToTopOnSortChange and AppListItems, so the helper acts on
    // the list actually on screen. The state is remembered here, so it is lost whenever this
    // composable leaves the composition, for example while the permissions tab is shown.
    val listState = rememberLazyListState()
    ScrollToTopOnSortChange(uiState.sortOrder, listState)

    Column(modifier = modifier) {
        CompactSearchField(
            value = uiState.searchQuery,
            onValueChange = onSearchQueryChange,
            label = stringResource(R.string.app_list_search_label),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 12.dp, end = 18.dp)
        )
        // The count appears only while a non-blank query is typed or the visible count differs
        // from the total, for example "12 of 140". A whitespace-only query that filters nothing
        // shows no count.
        if (uiState.searchQuery.isNotBlank() || uiState.visibleApps.size != uiState.totalAppCount) {
            Text(
                text = stringResource(
                    R.string.app_list_count,
                    uiState.visibleApps.size,
                    uiState.totalAppCount
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
            )
        }
        // The refresh indicator mirrors isLoading. onRefresh is guarded, so pulling during a
        // running load does not start a second one.
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = { if (!uiState.isLoading) onRefresh() },
            modifier = Modifier.weight(1f)
        ) {
            AppListItems(
                listState = listState,
                uiState = uiState,
                batchSelectionMode = batchMode,
                selectedPackages = selectedPackages,
                onBatchSelectionChange = onBatchSelectionChange,
                onAppSelected = onAppSelected
            )
        }
        if (batchMode) {
            // Counts only selected apps the search currently shows. Selected apps that are hidden
            // still count in selectedTotal. For example, with 5 selected and a search showing 3
            // apps, 2 of them selected, the controls get total 5 and visible 2.
            val selectedVisibleCount = uiState.visibleApps.count {
                it.packageName in selectedPackages
            }
            // The apply button is disabled for an empty selection, so the template picker only
            // ever opens with at least one package selected.
            BatchSelectionControls(
                selectedTotal = selectedPackages.size,
                selectedVisibleCount = selectedVisibleCount,
                visibleCount = uiState.visibleApps.size,
                applyContent = {
                    FilledTonalButton(
                        onClick = onApplyTemplate,
                        enabled = selectedPackages.isNotEmpty()
                    ) { batchApplyLabel() }
                },
                onClearSelection = onClearSelection
            )
        }
    }
}

/**
 * A full-width card whose tap calls onClick. selectedForBatch is three-valued: null means no
 * checkbox is shown, while true or false is the checkbox state, whose toggles go to
 * onBatchSelectionChange rather than onClick.
 */
@Composable
internal fun InstalledAppListItem(
    app: InstalledApp,
    sortOrder: AppSortOrder,
    selectedForBatch: Boolean?,
    onClick: () -> Unit,
    onBatchSelectionChange: (Boolean) -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(Modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppIcon(
                    packageName = app.packageName,
                    appLabel = app.label,
                    size = 40.dp,
                    userId = app.userId
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = app.label,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = app.packageName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The third line appears only when appSortTimeText returns text for this app
                    // and sort order.
                    appSortTimeText(app, sortOrder)?.let { timeText ->
                        Text(
                            text = timeText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                }
                if (selectedForBatch != null) {
                    Checkbox(
                        checked = selectedForBatch,
                        onCheckedChange = onBatchSelectionChange
                    )
                }
            }
        }
    }
}

/**
 * Shows the current user's name with a caret. Tapping opens a menu of every user in list order,
 * and choosing one closes the menu and reports that user's id. The selected user gets a check
 * icon.
 */
@Composable
internal fun UserPicker(
    users: List<AndroidUser>,
    selectedUserId: Int,
    onUserSelected: (Int) -> Unit
) {
    // The open state uses remember, not rememberSaveable, so a recreated screen starts with the
    // menu closed.
    var expanded by remember { mutableStateOf(false) }
    // If selectedUserId matches no listed user, the label falls back to the unnamed-user string
    // formatted with the raw id.
    val selectedUser = users.firstOrNull { it.id == selectedUserId }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_ph_user),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = selectedUser?.userDisplayName()
                    ?: stringResource(R.string.user_unnamed, selectedUserId),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                painter = painterResource(R.drawable.ic_ph_caret_right),
                contentDescription = stringResource(R.string.user_select_space),
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(14.dp)
                    .rotate(90f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The menu is anchored by the surrounding Box at its top start, under the clickable row.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            users.forEach { user ->
                DropdownMenuItem(
                    text = { userMenuLabel(user) },
                    onClick = {
                        expanded = false
                        onUserSelected(user.id)
                    },
                    trailingIcon = if (user.id == selectedUserId) {
                        { userCheckIcon() }
                    } else {
                        // Users other than the selected one get no trailing icon.
                        null
                    }
                )
            }
        }
    }
}

/**
 * The name is trimmed only for matching. A blank name gives the unnamed string with the id. The
 * two exact system names map to localized strings, so "  Work profile " becomes the work-profile
 * string. Any other name is returned untrimmed, surrounding spaces included.
 */
@Composable
private fun AndroidUser.userDisplayName(): String {
    val displayName = name.trim()
    return when (displayName) {
        "" -> stringResource(R.string.user_unnamed, id)
        "Private space" -> stringResource(R.string.user_private_space)
        "Work profile" -> stringResource(R.string.user_work_profile)
        else -> name
    }
}

/**
 * A progress spinner centered in whatever space the caller's modifier gives it; here that is the
 * whole body, when no apps are loaded yet.
 */
@Composable
private fun LoadingContent(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * A centered failure message with a retry button. The caller wires onRetry to the same refresh
 * callback the pull gesture uses.
 */
@Composable
private fun LoadFailureContent(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.app_list_load_failed),
            style = MaterialTheme.typography.titleMedium
        )
        FilledTonalButton(
            onClick = onRetry,
            modifier = Modifier.padding(top = 16.dp)
        ) { retryLabel() }
    }
}

/**
 * A centered message using the empty-search string, filling whatever space the modifier gives it.
 */
@Composable
internal fun EmptyAppList(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.app_list_empty_search),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Button content for the batch apply action, which opens the template picker.
 */
@Composable
private fun batchApplyLabel() {
    Text(stringResource(R.string.batch_apply_template))
}

@Composable
private fun retryLabel() {
    Text(stringResource(R.string.action_retry))
}

/**
 * Menu rows use the same display-name rules as the picker's own label, so the menu and the label
 * never disagree.
 */
@Composable
private fun userMenuLabel(user: AndroidUser) {
    Text(user.userDisplayName())
}

/**
 * The check marks the currently selected user in the menu. It has no content description, so only
 * the user's name is announced.
 */
@Composable
private fun userCheckIcon() {
    Icon(
        painter = painterResource(R.drawable.ic_ph_check_circle),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
