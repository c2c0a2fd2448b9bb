/*
 * Lists the monitor's watch points and edits one of them. monitorPointRows builds the rows from
 * the UI state: one per watched op of each target, using the stored settings when a point exists
 * and defaults otherwise. It then adds the stored points whose op is no longer watched. The list
 * screen shows watched rows before retained ones and opens a point on click. The detail screen
 * passes each change to its callback, along with the row's watched flag. The label helpers turn a
 * point's alert, outcomes and throttle into text for both screens.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.monitor.MonitorPointSettings
import dev.gallanix.appopsnext.monitor.MonitorThrottles
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog

/** Every watched op of every target, then the points kept from earlier choices. */
@Composable
internal fun monitorPointRows(uiState: ExperimentalUiState): List<MonitorPointRow> {
    val context = LocalContext.current
    // Apps missing from the installed list fall back to their package name as label further down.
    val labels = uiState.apps.associate { it.packageName to it.label }
    // Stored points are keyed by package and op pair; if a pair repeats, the last entry wins.
    val stored = uiState.points.associateBy { it.packageName to it.operationName }
    // Targets keep their list order and each target's ops are sorted by name. Example: a target A
    // watching b and a gives rows A·a then A·b, each taking its stored settings if any, else a
    // fresh MonitorPointSettings with its defaults.
    val watched = uiState.targets.flatMap { target ->
        target.operationNames.sorted().map { operation ->
            stored[target.packageName to operation] ?: MonitorPointSettings(target.packageName, operation)
        }
    }
    val watchedKeys = watched.map { it.packageName to it.operationName }.toSet()
    // Stored points whose pair is in no target's watched ops become retained rows, so earlier
    // choices stay visible.
    val retained = uiState.points.filterNot { (it.packageName to it.operationName) in watchedKeys }
    // Each settings entry is paired with its watched flag before mapping, which puts all watched
    // rows ahead of the retained ones.
    return watched.map { it to true }.plus(retained.map { it to false }).map { (settings, isWatched) ->
        MonitorPointRow(
            settings = settings,
            appLabel = labels[settings.packageName] ?: settings.packageName,
            operationLabel = AppOpDisplayCatalog.labelResOf(settings.operationName)?.let(context::getString) ?: settings.operationName,
            watched = isWatched,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorPointsScreen(
    uiState: ExperimentalUiState,
    onBack: () -> Unit,
    onOpenPoint: (MonitorPointRow) -> Unit,
) {
    // Rows are rebuilt from the current state on each recomposition, not remembered.
    val rows = monitorPointRows(uiState)
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.monitor_points_title)) }, navigationIcon = { BackButton(onBack) })
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            item { ScreenIntro(stringResource(R.string.monitor_points_hint)) }
            // The placeholder appears only when there are neither watched nor retained rows.
            if (rows.isEmpty()) item { Placeholder(stringResource(R.string.monitor_points_empty), "") }
            // Grouping by the flag and sorting it descending puts the true group first; a flag
            // with no rows forms no group and shows nothing.
            rows.groupBy { it.watched }.toSortedMap(compareByDescending { it }).forEach { (watched, group) ->
                if (!watched) item { GroupTitle(stringResource(R.string.monitor_points_retained_header)) }
                // Each group is a single lazy item holding all its rows, with dividers only
                // between rows.
                item {
                    ExperimentalGroup(modifier = Modifier.padding(vertical = 8.dp)) {
                        group.forEachIndexed { index, row ->
                            if (index > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                            ExperimentalGroupRow(
                                modifier = Modifier.clickable { onOpenPoint(row) },
                                title = { Text("${row.appLabel} · ${row.operationLabel}") },
                                summary = { Text(pointSummary(row)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One point's alert, outcomes, background and throttle settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorPointDetailScreen(
    point: MonitorPointRow,
    onBack: () -> Unit,
    onHeadsUpChange: (Boolean?) -> Unit,
    onOutcomesChange: (MonitorOutcomes) -> Unit,
    onBackgroundOnlyChange: (Boolean) -> Unit,
    onThrottleChange: (Int?) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(point.operationLabel)
                        Text(point.appLabel, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // An unwatched point gets a notice above its settings, and its watched flag is passed
            // to each control below.
            if (!point.watched) ScreenIntro(stringResource(R.string.monitor_point_unwatched))
            ExperimentalGroup {
                MonitorPointDetailColumnContent(point, point.watched, onHeadsUpChange, onOutcomesChange, onBackgroundOnlyChange)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                // Each throttle choice is labelled by throttleLabel, and the picked value, null
                // included, goes to onThrottleChange.
                ChoiceRow(
                    stringResource(R.string.monitor_point_throttle_title),
                    stringResource(R.string.monitor_point_throttle_summary),
                    throttleLabel(point.settings.throttleSeconds),
                    point.watched,
                    THROTTLE_CHOICES.map { throttleLabel(it) to it },
                    onThrottleChange,
                )
            }
        }
    }
}

/**
 * Null, false and true each map to their own label, so the three-state value reads as default,
 * silent or loud.
 */
@Composable
internal fun monitorAlertLabel(headsUp: Boolean?): String = stringResource(
    when (headsUp) {
        null -> R.string.monitor_alert_default
        false -> R.string.monitor_alert_silent
        true -> R.string.monitor_alert_loud
    },
)

/** The outcomes' label; null for ALL unless [includeAll], as a summary leaves the default out. */
@Composable
internal fun monitorOutcomesLabel(outcomes: MonitorOutcomes, includeAll: Boolean): String? =
    if (outcomes == MonitorOutcomes.ALL && !includeAll) null else stringResource(logLabelRes(outcomes))

@Composable
private fun throttleLabel(seconds: Int?): String {
    // A null throttle reads as every access.
    if (seconds == null) return stringResource(R.string.monitor_point_every_access)
    // Example: 90 seconds gives 1 minute and a rest of 30, so the combined form; 120 gives the
    // minutes form; 45 gives the seconds form; 0 also takes the seconds branch.
    val minutes = seconds / 60
    val rest = seconds % 60
    val interval = when {
        minutes == 0 -> stringResource(R.string.monitor_interval_seconds, rest)
        rest == 0 -> stringResource(R.string.monitor_interval_minutes, minutes)
        else -> stringResource(R.string.monitor_interval_both, minutes, rest)
    }
    return stringResource(R.string.monitor_point_every, interval)
}

/**
 * Joins the non-null parts with a middle dot: the alert label always, the outcomes unless they are
 * ALL, the background note only when backgroundOnly is set, the throttle always, and the unwatched
 * note for retained rows.
 */
@Composable
private fun pointSummary(row: MonitorPointRow): String = listOfNotNull(
    monitorAlertLabel(row.settings.headsUp),
    monitorOutcomesLabel(row.settings.outcomes, includeAll = false),
    stringResource(R.string.monitor_point_background_short).takeIf { row.settings.backgroundOnly },
    throttleLabel(row.settings.throttleSeconds),
    stringResource(R.string.monitor_point_unwatched).takeIf { !row.watched },
).joinToString(" · ")

/**
 * Null stands for every access and the other entries are seconds, MonitorThrottles.DEFAULT_SECONDS
 * among them; the view model still checks each value with MonitorThrottles.isValid.
 */
private val THROTTLE_CHOICES: List<Int?> = listOf(null, 10, 30, MonitorThrottles.DEFAULT_SECONDS, 5 * 60, 60 * 60)
