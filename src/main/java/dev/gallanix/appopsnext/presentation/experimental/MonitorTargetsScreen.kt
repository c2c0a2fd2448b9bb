/*
 * Provides the two screens for choosing what the monitor watches. The first is the app list, where
 * a tap opens the op choice for that app. The second is the op list for one app, whose changes go
 * out as a set through onOperationsChange. Both filter by a saved search query, ignoring case. The
 * app list splits matching apps into watched and other sections by whether the app has a target,
 * and ignores taps while the monitor switch is on. The op list also hosts the show-all warning
 * dialog, whose buttons go back through the show-all and suppress callbacks.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.AppOpCodes
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.components.AppIcon

/**
 * The apps the monitor can watch: the watched ones first with their op count, then the others.
 * While the monitor runs the choice is locked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorTargetsScreen(
    uiState: ExperimentalUiState,
    onBack: () -> Unit,
    onChooseOperations: (InstalledApp) -> Unit,
) {
    // The query is kept as a state object and passed whole to the search item, which reads and
    // writes its value.
    val query = rememberSaveable { mutableStateOf("") }
    // Starts from the stored sort order, but the sort action below only changes this local copy
    // and does not store it.
    var sortOrder by rememberSaveable { mutableStateOf(uiState.sortOrder) }
    // Locking follows the stored monitor switch, not the service status, so the list stays locked
    // while the switch is on even if the service is stopped.
    val locked = uiState.monitorEnabled
    // Package-to-op-names map, rebuilt only when the targets list changes; membership in it
    // decides the watched section.
    val selection = remember(uiState.targets) { uiState.targets.associate { it.packageName to it.operationNames } }
    // Apps are filtered first, then sorted, then split, so both sections keep the chosen order.
    val matching = sortOrder.sort(
        uiState.apps.filter {
            query.value.isBlank() || it.label.contains(query.value, ignoreCase = true) ||
                it.packageName.contains(query.value, ignoreCase = true)
        },
    )
    val watched = matching.filter { it.packageName in selection }
    val others = matching.filterNot { it.packageName in selection }
    // Remembered on locked and the callback so rows get the same lambda across recompositions;
    // while locked a tap does nothing.
    val onAppSelected = remember(locked, onChooseOperations) { { app: InstalledApp -> if (!locked) onChooseOperations(app) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.monitor_targets_title)) },
                navigationIcon = { BackButton(onBack) },
                actions = { MonitorTargetsSortAction(sortOrder) { sortOrder = it } },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            // The intro switches to the locked notice while the monitor switch is on.
            item { ScreenIntro(stringResource(if (locked) R.string.monitor_targets_locked else R.string.monitor_targets_hint)) }
            item { MonitorTargetsSearchItem(query) }
            // The watched header and section appear only when some matching app is watched, while
            // the other header is always shown, even with no other apps.
            if (watched.isNotEmpty()) {
                item { GroupTitle(stringResource(R.string.monitor_targets_selected_header)) }
                // Keys combine a section prefix with the package name, so the same package would
                // give different keys in the two sections.
                items(
                    watched.size,
                    key = SelectedTargetKey({ _, app -> "watched:${app.packageName}" }, watched),
                    contentType = SelectedTargetType(watched),
                ) { index ->
                    SelectedTargetItem(watched, selection, sortOrder, watched, onAppSelected, index)
                }
            }
            item { GroupTitle(stringResource(R.string.monitor_targets_other_header)) }
            items(
                others.size,
                key = OtherTargetKey({ _, app -> "other:${app.packageName}" }, others),
                contentType = OtherTargetType(others),
            ) { index ->
                OtherTargetItem(others, sortOrder, others, onAppSelected, index)
            }
        }
    }
}

/** One app of the targets list; rows of a section share rounded outer corners. */
@Composable
internal fun TargetRow(
    app: InstalledApp,
    supportingText: String,
    lastUpdatedText: String?,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // Only the first row's top and the last row's bottom get 18 dp corners and the inner corners
    // are 4 dp, so adjacent rows read as one rounded block; a lone row gets 18 dp on all four.
    val top = if (isFirst) 18.dp else 4.dp
    val bottom = if (isLast) 18.dp else 4.dp
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 1.dp),
        shape = RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // The list item's own background is transparent so the Surface colour and shape show
        // through; the trailing text appears only when lastUpdatedText is not null.
        ListItem(
            modifier = Modifier.clickable(onClick = onClick),
            leadingContent = { AppIcon(app.packageName, app.label, size = 40.dp, userId = app.userId) },
            headlineContent = { TargetRowLabel(app) },
            supportingContent = { Text(supportingText, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            trailingContent = lastUpdatedText?.let { { Text(it, style = MaterialTheme.typography.labelSmall) } },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/**
 * The ops watched for one app. Without "show all" the list holds the ops the app has labels for;
 * ops already chosen always stay listed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorOperationsScreen(
    packageName: String,
    uiState: ExperimentalUiState,
    onBack: () -> Unit,
    onOperationsChange: (String, Set<String>) -> Unit,
    onShowAllOperationsChange: (Boolean) -> Unit,
    onSuppressAllOperationsWarning: () -> Unit,
) {
    val context = LocalContext.current
    val query = rememberSaveable { mutableStateOf("") }
    // Null while the app is not in the loaded list, for example before the apps finish loading;
    // the title then shows no app label.
    val app = uiState.apps.firstOrNull { it.packageName == packageName }
    // An app without a target starts with no ops selected.
    val selected = uiState.targets.firstOrNull { it.packageName == packageName }?.operationNames.orEmpty()
    // Recomputed when show-all or the selection changes. Show-all lists the shell name of every
    // built-in op code, otherwise only the catalog's known ops. The selected names are added so a
    // chosen op stays listed after show-all is turned off. Duplicates are dropped, each name gets
    // its catalog label or itself, and the list is sorted by lowercased label.
    val options = remember(uiState.showAllOperations, selected) {
        val names = if (uiState.showAllOperations) {
            AppOpCodes.builtIn.values.map(AppOpNames::shellName)
        } else {
            AppOpDisplayCatalog.knownOperations().map { it.shellName }
        }
        (names + selected).distinct()
            .map { name -> name to (AppOpDisplayCatalog.labelResOf(name)?.let(context::getString) ?: name) }
            .sortedBy { it.second.lowercase() }
    }
    // The search matches the label or the shell name, ignoring case.
    val visible = options.filter {
        query.value.isBlank() || it.second.contains(query.value, ignoreCase = true) ||
            it.first.contains(query.value, ignoreCase = true)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.monitor_operations_title))
                        app?.let { AppLabelContent(it) }
                    }
                },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            item { ScreenIntro(stringResource(R.string.monitor_operations_hint)) }
            item { ShowAllSurfaceContent(onShowAllOperationsChange, uiState.showAllOperations) }
            item { SearchFieldContent(query) }
            // The count header uses every selected op, not only those matching the search.
            item { SelectedCountHeaderContent(selected) }
            if (visible.isEmpty()) {
                item { Placeholder(stringResource(R.string.monitor_operations_empty), "") }
            }
            // Items are keyed by shell name, which is unique after the distinct step above.
            items(
                visible.size,
                key = MonitorOperationsItemKey(visible) { _, option -> option.first },
                contentType = MonitorOperationsItemContentType(visible),
            ) { index ->
                MonitorOperationsItemContent(visible, selected, { onOperationsChange(packageName, it) }, index)
            }
        }
    }
    // When wired to the view model's setShowAllOperations, dismissing stores show-all off and
    // clears the warning. Confirming sends true while the warning is up, which counts as the
    // confirmation and stores show-all on.
    if (uiState.allOperationsWarning) {
        AlertDialog(
            onDismissRequest = { onShowAllOperationsChange(false) },
            title = { Text(stringResource(R.string.monitor_all_ops_warning_title)) },
            text = { Text(stringResource(R.string.monitor_all_ops_warning_text)) },
            confirmButton = {
                TextButton(onClick = { onShowAllOperationsChange(true) }) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = onSuppressAllOperationsWarning) { Text(stringResource(R.string.action_do_not_ask_again)) }
            },
        )
    }
}
