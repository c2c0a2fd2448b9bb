/*
 * Shows one app's ops for whatever state the loader is in. From here the user can change single
 * modes, pick a template for the app, or select several ops and apply one mode to them as a batch.
 * AppOpDisplayCatalog builds the rows twice from the Ready snapshot: once with an empty query as
 * the full list, and once with the search query for what is shown. Counts and batch application
 * use the full list, so selected rows hidden by the search are still applied. Selection state is
 * keyed on the package name, and every mode or template action leaves through the caller's
 * callbacks.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsReadFailureReason
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchSelectionControls
import dev.gallanix.appopsnext.presentation.batch.PermissionBatchSelection
import dev.gallanix.appopsnext.presentation.batch.TemplatePickerDialog
import dev.gallanix.appopsnext.presentation.batch.stringSelectionSaver
import dev.gallanix.appopsnext.presentation.components.topFadingEdge
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import java.util.Locale

/** Row key and batch selection key of an op row: one per op and scope. */
internal fun batchSelectionKey(item: AppOpDisplayItem): String = "${item.scope.name}|${item.operationName}"

/**
 * One app's ops, shown while an app is selected. Back leaves batch selection first, then the
 * screen.
 */
@Composable
fun AppDetailScreen(
    uiState: AppDetailUiState,
    modeChangeState: AppOpModeChangeUiState,
    searchQuery: String,
    templates: List<PermissionTemplate>,
    onBack: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onModeChangeRequested: (String, AppOpScope, AppOpMode, AppOpMode) -> Unit,
    onTemplateApplyRequested: (PermissionTemplate, List<InstalledApp>) -> Unit,
    onPermissionBatchRequested: (InstalledApp, List<PermissionBatchSelection>, AppOpMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every state except Idle carries the app. When it is null, the batch bar and template picker
    // stay hidden and the selection holders below use a null key.
    val app = when (uiState) {
        AppDetailUiState.Idle -> null
        is AppDetailUiState.Loading -> uiState.app
        is AppDetailUiState.WaitingForBackend -> uiState.app
        is AppDetailUiState.Ready -> uiState.app
        is AppDetailUiState.Failure -> uiState.app
    }
    // Keyed on the app, so another app starts without a selection.
    val showTemplatePicker = rememberSaveable(app?.packageName) { mutableStateOf(false) }
    val batchSelectionMode = rememberSaveable(app?.packageName) { mutableStateOf(false) }
    // Holds batchSelectionKey values, so the same op in two scopes is two separate entries.
    val selectedBatchKeys = rememberSaveable(app?.packageName, stateSaver = stringSelectionSaver) {
        mutableStateOf(emptySet<String>())
    }
    // Not keyed on the app, so the chosen batch mode carries over to the next app. It starts as
    // IGNORE.
    var batchMode by rememberSaveable { mutableStateOf(AppOpMode.IGNORE) }
    // Shared by the top bar and BackHandler. In selection mode, the first back leaves the mode and
    // drops every selected key, including keys hidden by the search. The next back calls onBack.
    val handleBack = {
        if (batchSelectionMode.value) {
            batchSelectionMode.value = false
            selectedBatchKeys.value = emptySet()
        } else {
            onBack()
        }
    }
    BackHandler(onBack = handleBack)

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Second language for search: Simplified Chinese when the UI is English, English otherwise.
    val secondLanguageContext = remember(context, configuration) {
        // A copy of the current configuration, so only the derived context gets the other locale.
        // A null first locale counts as not English, which gives English.
        val secondLanguageConfiguration = Configuration(configuration)
        val isEnglish = configuration.locales[0]?.language == Locale.ENGLISH.language
        secondLanguageConfiguration.setLocale(if (isEnglish) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        context.createConfigurationContext(secondLanguageConfiguration)
    }
    // Requires the application object to be AppOpsNextApplication; any other class fails the cast.
    val structuredReads = (context.applicationContext as AppOpsNextApplication).structuredAppOpsReads
    // Collected with lifecycle awareness. Each new value recomposes the screen and, through the
    // key below, rebuilds opTable.
    val readCapabilities by structuredReads.enabled.collectAsStateWithLifecycle()
    val ready = uiState as? AppDetailUiState.Ready
    // readCapabilities is a key only: enabling the op list changes which implicit defaults show.
    val opTable = remember(readCapabilities) { structuredReads.deviceOps().orEmpty().map { it.shellName } }
    // Returns an empty list unless the state is Ready. It captures ready, opTable and
    // secondLanguageContext, which is why those are the keys of the remembers below.
    val buildItems = { query: String ->
        ready?.let {
            AppOpDisplayCatalog.build(
                entries = it.snapshot.entries,
                localizedString = context::getString,
                secondLanguageString = secondLanguageContext::getString,
                appOpTable = opTable,
                query = query,
            )
        }.orEmpty()
    }
    // The full list, built with an empty query. It feeds the summary count, the filtered count and
    // batch application.
    val allItems = remember(ready, secondLanguageContext, opTable) { buildItems("") }
    // A blank query such as "  " reuses allItems without a second build. Any other query runs the
    // catalog again on the same snapshot.
    val displayItems = remember(allItems, searchQuery) {
        if (searchQuery.isBlank()) allItems else buildItems(searchQuery)
    }
    // Non-null only while a mode change is being applied, and passed to every row.
    val applyingRequest = (modeChangeState as? AppOpModeChangeUiState.Applying)?.request
    val listState = rememberLazyListState()

    Scaffold(
        modifier = modifier,
        topBar = {
            AppDetailTopBar(app, handleBack, uiState, showTemplatePicker, batchSelectionMode, selectedBatchKeys)
        },
        bottomBar = {
            if (batchSelectionMode.value && app != null) {
                // selectedTotal also counts keys hidden by the search. Example: five keys are
                // selected and the search shows ten rows, two of them selected, so the totals are
                // 5 selected and 2 of 10 visible. Clearing removes only the visible keys, so {a,
                // b, c} with a and b visible leaves {c}.
                val selected = selectedBatchKeys.value
                val visibleKeys = displayItems.map(::batchSelectionKey)
                BatchSelectionControls(
                    selectedTotal = selected.size,
                    selectedVisibleCount = visibleKeys.count { it in selected },
                    visibleCount = visibleKeys.size,
                    applyContent = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The menu's first callback argument is ignored; only the mode is
                            // kept.
                            EditableModeMenu(
                                currentMode = batchMode,
                                enabled = true,
                                onModeSelected = { _, mode -> batchMode = mode },
                                contentDescription = stringResource(R.string.batch_apply_mode_value, modeLabel(batchMode)),
                            )
                            // Selections come from allItems, so rows hidden by the search still
                            // apply, while keys with no matching row in the current list are
                            // dropped. Selection mode is left before onPermissionBatchRequested is
                            // called.
                            FilledTonalButton(
                                onClick = {
                                    val selections = allItems.filter { batchSelectionKey(it) in selected }
                                        .map { PermissionBatchSelection(it.operationName, it.scope) }
                                    batchSelectionMode.value = false
                                    selectedBatchKeys.value = emptySet()
                                    onPermissionBatchRequested(app, selections, batchMode)
                                },
                                enabled = selected.isNotEmpty(),
                            ) { Text(stringResource(R.string.batch_apply_short)) }
                        }
                    },
                    onClearSelection = { selectedBatchKeys.value = selected - visibleKeys.toSet() },
                )
            }
        },
    ) { scaffoldPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(scaffoldPadding)
                .fillMaxSize()
                .topFadingEdge(listState),
            state = listState,
            contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One LazyColumn for every state, so the same listState and fading edge are kept when
            // loading turns into Ready or Failure.
            when (uiState) {
                AppDetailUiState.Idle -> Unit
                is AppDetailUiState.Loading -> item { AppDetailLoadingItem(uiState.app) }
                is AppDetailUiState.WaitingForBackend -> {
                    // WaitingForBackend shows the loading row plus the waiting-for-backend
                    // message.
                    item { AppDetailLoadingItem(uiState.app) }
                    item { DetailMessage(stringResource(R.string.app_detail_waiting_backend)) }
                }
                is AppDetailUiState.Failure -> {
                    // operationCount is null because no ops could be read. The retry button runs
                    // onRefresh.
                    item { AppSummaryCard(app = uiState.app, operationCount = null) }
                    item { ReadFailureItem(uiState.reason, onRefresh) }
                }
                is AppDetailUiState.Ready -> {
                    // The total comes from allItems, so the summary does not change while
                    // searching.
                    item { ReadySummaryItem(uiState, allItems.size) }
                    item { ReadySearchItem(searchQuery, onSearchQueryChange) }
                    // Shown only while searching: the filtered count against the full total.
                    if (searchQuery.isNotBlank()) {
                        item { ReadyFilteredCountItem(displayItems, allItems.size) }
                    }
                    // Shown either when the app has no listed ops or when the search matches none.
                    if (displayItems.isEmpty()) {
                        item { ReadyContentEmptyText(uiState) }
                    }
                    // Row keys are batchSelectionKey values. LazyColumn requires unique keys, so
                    // the catalog must not yield two rows with the same scope and op name.
                    // Toggling a row adds or removes only its own key.
                    items(
                        count = displayItems.size,
                        key = AppOpItemKey({ _, item -> batchSelectionKey(item) }, displayItems),
                        contentType = AppOpItemContentType(displayItems),
                    ) { index ->
                        AppOpListRow(
                            items = displayItems,
                            applyingRequest = applyingRequest,
                            batchSelectionMode = batchSelectionMode.value,
                            selectedBatchKeys = selectedBatchKeys.value,
                            onBatchSelectionChange = { key, selected ->
                                val keys = selectedBatchKeys.value
                                selectedBatchKeys.value = if (selected) keys + key else keys - key
                            },
                            onModeChangeRequested = onModeChangeRequested,
                            index = index,
                        )
                    }
                }
            }
        }
    }
    // Choosing a template closes the picker and applies the template to this app alone.
    if (showTemplatePicker.value && app != null) {
        TemplatePickerDialog(
            templates = templates,
            onSelect = { template ->
                showTemplatePicker.value = false
                onTemplateApplyRequested(template, listOf(app))
            },
            onDismiss = { showTemplatePicker.value = false },
        )
    }
}

@Composable
private fun DetailMessage(text: String) {
    // Muted text with vertical padding, used for status messages inside the list.
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ReadFailureItem(reason: AppOpsReadFailureReason, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.status_appops_read_failed), style = MaterialTheme.typography.titleMedium)
        // The when is an expression over the enum, so a new AppOpsReadFailureReason value needs a
        // branch here before the code compiles.
        DetailMessage(
            stringResource(
                when (reason) {
                    AppOpsReadFailureReason.BACKEND_UNAVAILABLE -> R.string.status_appops_backend_unavailable_detail
                    AppOpsReadFailureReason.DISCONNECTED -> R.string.status_appops_disconnected_detail
                    AppOpsReadFailureReason.COMMAND_FAILED -> R.string.status_appops_command_failed_detail
                    AppOpsReadFailureReason.COMMAND_TIMED_OUT -> R.string.status_appops_command_timed_out_detail
                },
            ),
        )
        // Retry only calls the callback passed in, which the screen wires to onRefresh.
        FilledTonalButton(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
    }
}
