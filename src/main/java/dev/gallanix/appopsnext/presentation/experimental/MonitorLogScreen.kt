/*
 * Shows a filterable log of monitored permission accesses, with each access as a row under a
 * header for its local day. Three saveable filters (outcome, app package and operation) key a
 * produceState that filters the incoming entries on Dispatchers.Default and hands the result to
 * logRows, which interleaves day headers with access rows. The LazyColumn renders those rows
 * through DayHeader and AccessRow, or shows a placeholder when the log or the filtered result has
 * no accesses. Setting filterKind opens a picker whose choice writes back into packageFilter or
 * operationFilter. Clearing the log first opens a confirmation sheet, and only its confirm button
 * calls onClear.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.AppIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Log of permission-access events, one row each, grouped under day headers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorLogScreen(
    entries: List<MonitorLogEntry>,
    apps: List<InstalledApp>,
    onBack: () -> Unit,
    onOpenApp: (InstalledApp) -> Unit,
    onClear: () -> Unit,
) {
    // Starts at ALL. Because it uses rememberSaveable, the chosen outcome survives configuration
    // changes and saved-state restoration, as do the two filters below.
    var outcome by rememberSaveable { mutableStateOf(MonitorOutcomes.ALL) }
    // App and permission filters; filterKind selects which picker is open.
    var packageFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var operationFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // Only "app" selects app mode in the picker. Any other non-null value opens the permission
    // picker, and null means no picker is open.
    var filterKind by rememberSaveable { mutableStateOf<String?>(null) }
    // These two flags use plain remember, so unlike the filters they reset to false when the state
    // is recreated, for example after a configuration change.
    var confirmingClear by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    // Rebuilt only when the apps list changes. If two apps share a package name, associateBy keeps
    // the last one.
    val appsByPackage = remember(apps) { apps.associateBy { it.packageName } }

    // Remembered without keys, so a change of the system zone while this screen stays composed is
    // not picked up.
    val zoneId = remember { ZoneId.systemDefault() }
    // Filtering and day grouping run off the main thread.
    val rows by produceState<List<LogRow>?>(
        initialValue = null,
        entries,
        outcome,
        zoneId,
        packageFilter,
        operationFilter,
    ) {
        // produceState relaunches this block whenever one of its keys changes and cancels the
        // previous run. The state is not reset to null on a relaunch, so the old rows stay on
        // screen until the new list is assigned.
        value = withContext(Dispatchers.Default) {
            // For example, with outcome REFUSED and packageFilter "a.b", only entries of package
            // "a.b" whose allowed flag is false are passed on, still in their original order.
            logRows(
                entries.filter { entry ->
                    (packageFilter == null || entry.packageName == packageFilter) &&
                        (operationFilter == null || entry.operationName == operationFilter) &&
                        when (outcome) {
                            MonitorOutcomes.ALL -> true
                            MonitorOutcomes.REFUSED -> !entry.allowed
                            MonitorOutcomes.ALLOWED -> entry.allowed
                        }
                },
                zoneId,
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.monitor_log_title))
                        ExperimentalBadge()
                    }
                },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    IconButton(onClick = { showDetails = true }) {
                        Icon(
                            Icons.Outlined.HelpOutline,
                            contentDescription = stringResource(R.string.monitor_log_details_title),
                        )
                    }
                    if (entries.isNotEmpty()) {
                        IconButton(onClick = { confirmingClear = true }) {
                            Icon(
                                Icons.Outlined.DeleteSweep,
                                contentDescription = stringResource(R.string.monitor_log_clear),
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize(),
            contentPadding = adaptiveListContentPadding(),
        ) {
            // The outcome filter is always shown, even when the log is empty.
            item { OutcomeFilterRow(outcome) { outcome = it } }
            // The app and permission filter chips appear only once the log has at least one entry.
            if (entries.isNotEmpty()) {
                item {
                    AuditLogFilters(
                        packageFilter = packageFilter,
                        operationFilter = operationFilter,
                        packageLabels = appsByPackage.mapValues { it.value.label },
                        onChooseApp = { filterKind = "app" },
                        onClearApp = { packageFilter = null },
                        onChoosePermission = { filterKind = "operation" },
                        onClearPermission = { operationFilter = null },
                    )
                }
            }
            // null = rows still being computed.
            val visible = rows ?: return@LazyColumn
            // Item keys must be unique within the list; each row's key carries its index.
            when {
                // This is tested before the filtered result, so an empty log shows the general
                // empty message rather than the message about no matches.
                entries.isEmpty() -> item {
                    Placeholder(
                        title = stringResource(R.string.monitor_log_empty),
                        explanation = stringResource(R.string.monitor_log_empty_body),
                    )
                }
                // logRows emits a Day row only before an Access row, so this is true exactly when
                // no entry passed the filters.
                visible.none { it is LogRow.Access } -> item {
                    Placeholder(
                        title = stringResource(R.string.monitor_log_empty_filtered),
                        explanation = "",
                    )
                }
                else -> visible.forEach { row -> when (row) {
                    is LogRow.Day -> item(key = row.key) {
                        // The date comes from the entry's timestamp converted in zoneId, so the
                        // header and the row times agree on where a day starts.
                        DayHeader(date = row.date)
                    }
                    is LogRow.Access -> item(key = row.key) {
                        // The lookup yields null for a package that is not in apps. AccessRow then
                        // falls back to the package name and disables the click.
                        AccessRow(
                            entry = row.entry,
                            app = appsByPackage[row.entry.packageName],
                            zoneId = zoneId,
                            onOpen = onOpenApp,
                        )
                    }
                } }
            }
        }
    }

    // The picker is composed only while filterKind is set. Clearing it, by selecting or
    // dismissing, removes the dialog.
    filterKind?.let { kind ->
        val appMode = kind == "app"
        val values = remember(entries, appMode) {
            // Options come from the whole log, not the filtered rows, so the picker lists every
            // package or operation that was ever recorded, even one the other filter currently
            // hides. distinct keeps one copy of each value.
            entries.map { if (appMode) it.packageName else it.operationName }.distinct()
        }
        // Built outside remember because stringResource must run during composition. The list is
        // then sorted case-insensitively by the label that is shown.
        val options = values.map { value ->
            val label = if (appMode) {
                // An uninstalled package is listed under its raw package name.
                appsByPackage[value]?.label ?: value
            } else {
                // An operation without a catalog entry is listed under its raw operation name.
                AppOpDisplayCatalog.labelResOf(value)
                    ?.let { res -> stringResource(res) } ?: value
            }
            MonitorFilterOption(value, label)
        }.sortedBy { it.label.lowercase() }
        // Title, search hint and "all" label switch between app and permission strings. The
        // selection passed in is the filter that belongs to the open mode.
        MonitorLogFilterDialog(
            title = stringResource(
                if (appMode) R.string.history_filter_app_title
                else R.string.filter_permission_title,
            ),
            searchLabel = stringResource(
                if (appMode) R.string.app_list_search_label
                else R.string.history_permission_search,
            ),
            allLabel = stringResource(
                if (appMode) R.string.history_filter_all_apps
                else R.string.filter_all_permissions,
            ),
            options = options,
            selected = if (appMode) packageFilter else operationFilter,
            onSelect = { value ->
                if (appMode) packageFilter = value else operationFilter = value
                filterKind = null
            },
            onDismiss = { filterKind = null },
        )
    }

    if (showDetails) {
        // Both the confirm button and an outside dismissal just close the explanation dialog.
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = {
                TextButton(onClick = { showDetails = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.monitor_log_details_title)) },
            text = { Text(stringResource(R.string.monitor_log_details)) },
        )
    }

    if (confirmingClear) {
        // The confirmation message counts entries.size, which is the whole log and not the
        // filtered view. Confirming hides the sheet before calling onClear.
        AppBottomSheet(
            onDismiss = { confirmingClear = false },
            title = { Text(stringResource(R.string.monitor_log_clear)) },
            content = { Text(stringResource(R.string.monitor_log_clear_confirm, entries.size)) },
            confirmButton = {
                Button(
                    onClick = {
                        confirmingClear = false
                        onClear()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(stringResource(R.string.monitor_log_clear)) }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmingClear = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }
}

// String resource for an outcome filter label.
internal fun logLabelRes(outcome: MonitorOutcomes) = when (outcome) {
    // Each outcome maps to its own label string, so the filter row can name every choice.
    MonitorOutcomes.ALL -> R.string.monitor_outcome_all
    MonitorOutcomes.REFUSED -> R.string.monitor_outcome_refused
    MonitorOutcomes.ALLOWED -> R.string.monitor_outcome_allowed
}

@Composable
private fun DayHeader(date: LocalDate) {
    // Uses the first locale of the current configuration and falls back to the JVM default when
    // that is null.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The formatter is rebuilt only when the locale changes, so the date layout follows the user's
    // locale.
    val formatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    }
    Text(
        text = date.format(formatter),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp, start = 16.dp, end = 16.dp),
    )
}

@Composable
private fun AccessRow(
    entry: MonitorLogEntry,
    app: InstalledApp?,
    zoneId: ZoneId,
    onOpen: (InstalledApp) -> Unit,
) {
    // Rows for packages that are not installed show the package name in place of an app label.
    val appLabel = app?.label ?: entry.packageName
    val what = AppOpDisplayCatalog.labelResOf(entry.operationName)
        ?.let { stringResource(it) } ?: entry.operationName
    // Cached per timestamp and zone, so recomposing the row does not reformat the time.
    val time = remember(entry.timeMillis, zoneId) {
        Instant.ofEpochMilli(entry.timeMillis).atZone(zoneId).toLocalTime().format(TIME_FORMAT)
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            // Only rows of installed apps open the app.
            .then(if (app != null) Modifier.clickable(onClick = { onOpen(app) }) else Modifier)
            .padding(horizontal = 32.dp, vertical = 8.dp),
    ) {
        // The icon is requested by package name even when app is null.
        AppIcon(entry.packageName, appLabel, size = 32.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = appLabel,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The same operation label goes into an "allowed" or a "refused" sentence, chosen by
            // entry.allowed.
            Text(
                text = stringResource(
                    if (entry.allowed) R.string.monitor_access_allowed
                    else R.string.monitor_access_refused,
                    what,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = if (entry.allowed) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        }
        Text(
            text = time,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * 24-hour clock with seconds. For example, a quarter past one in the afternoon plus nine seconds
 * shows as 13:15:09.
 */
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Assumes entries arrive newest first, or at least grouped by local day. A day header is emitted
 * whenever the date differs from the previous entry's, so an unsorted list can repeat a header for
 * the same date.
 */
private fun logRows(
    newestFirst: List<MonitorLogEntry>,
    zoneId: ZoneId,
): List<LogRow> = ArrayList<LogRow>(newestFirst.size + 32).apply {
    // Starts at null so the first entry always gets a header. The list is pre-sized for every
    // entry plus 32 headers before it has to grow.
    var day: LocalDate? = null
    newestFirst.forEachIndexed { index, entry ->
        val date = Instant.ofEpochMilli(entry.timeMillis).atZone(zoneId).toLocalDate()
        // For example, with one entry at 00:10 on one day and an earlier one at 23:50 on the
        // previous day, the output is Day(index 0), Access(0), Day(index 1), Access(1).
        if (date != day) {
            day = date
            // index is the position of the first entry of that day in the filtered list, not
            // in the full log.
            add(LogRow.Day(date = date, index = index))
        }
        // Every entry produces exactly one Access row, so the number of Access rows equals the
        // number of filtered entries.
        add(LogRow.Access(entry = entry, index = index))
    }
}
