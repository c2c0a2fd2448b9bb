/*
 * Shows a small stack of experimental pages inside one composable and switches between them with a
 * nullable string route held by the caller. ExperimentalScreen reads the route, links system back
 * and every page's back button to parentRoute, and picks the page. Fixed routes name single pages.
 * Two prefix routes also carry a package name, or a package and an operation. Pages navigate only
 * by writing a new string into the same MutableState. ExperimentalHome re-checks on every resume
 * whether notifications are allowed, and shows the monitor switch, its status, its warnings and
 * the entries to the sub-pages.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.AppOpsMonitorController.Status
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet

/**
 * ROUTE_OPERATIONS and ROUTE_POINT end in "/" because they are prefixes:
 * "monitor_operations/com.example" holds a package, and "monitor_point/com.example/CAMERA" holds a
 * package and an operation. The slash also keeps "monitor_points" from matching the point prefix.
 */
private const val ROUTE_HOME = "experimental"
private const val ROUTE_MONITOR_SETTINGS = "monitor_settings"
private const val ROUTE_MONITOR_LOG = "monitor_log"
private const val ROUTE_WATCHERS = "watchers"
private const val ROUTE_TARGETS = "monitor_targets"
private const val ROUTE_OPERATIONS = "monitor_operations/"
private const val ROUTE_POINTS = "monitor_points"
private const val ROUTE_POINT = "monitor_point/"

/** The page a back step from [route] leads to; null leaves the experimental pages. */
private fun parentRoute(route: String): String? = when {
    // Prefix routes are tested first. An operations page steps back to the target list, and a
    // point detail page steps back to the point list.
    route.startsWith(ROUTE_OPERATIONS) -> ROUTE_TARGETS
    route.startsWith(ROUTE_POINT) -> ROUTE_POINTS
    // The target and point lists sit under the monitor settings page.
    route == ROUTE_TARGETS || route == ROUTE_POINTS -> ROUTE_MONITOR_SETTINGS
    // Home has no parent. ExperimentalScreen writes this null into the route, which hides every
    // experimental page. Settings, log, watchers and any unknown string fall through to home.
    route == ROUTE_HOME -> null
    else -> ROUTE_HOME
}

/**
 * The experimental pages: the overview ("experimental"), the monitor settings, targets, ops,
 * watch points, the access log and the watchers. [route] holds the page shown; null shows none.
 */
@Composable
fun ExperimentalScreen(
    route: MutableState<String?>,
    uiState: ExperimentalUiState,
    logEntries: () -> List<MonitorLogEntry>,
    watchersUiState: WatchersUiState,
    onMonitorChange: (Boolean) -> Unit,
    onDismissBatteryNotice: () -> Unit,
    onEnableUnconfirmedMonitor: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onHeadsUpChange: (Boolean) -> Unit,
    onShowAllOperationsChange: (Boolean) -> Unit,
    onSuppressAllOperationsWarning: () -> Unit,
    onOperationsChange: (String, Set<String>) -> Unit,
    onPointHeadsUpChange: (String, String, Boolean?) -> Unit,
    onPointBackgroundOnlyChange: (String, String, Boolean) -> Unit,
    onPointOutcomesChange: (String, String, MonitorOutcomes) -> Unit,
    onThrottleChange: (String, String, Int?) -> Unit,
    onClearLog: () -> Unit,
    onRefreshWatchers: () -> Unit,
    onOpenGuard: () -> Unit,
    onOpenApp: (InstalledApp) -> Unit,
) {
    // A null route renders nothing and skips the BackHandler below, so back presses are left to
    // whatever screen lies under this one.
    val current = route.value ?: return
    // The lambda captures this composition's route, so one back press moves exactly one level up
    // from the page now shown.
    val back = { route.value = parentRoute(current) }
    // BackHandler is registered only while a page is shown, and it makes system back do the same
    // step as the top-bar back arrow.
    BackHandler(onBack = back)
    // Fixed routes are matched by equality and parameterised ones by prefix. Any string left
    // unmatched, including "experimental", shows home.
    when {
        // logEntries is a lambda, so the list is read only when the log page or home (for its
        // size) is composed.
        current == ROUTE_MONITOR_LOG -> MonitorLogScreen(logEntries(), uiState.apps, back, onOpenApp, onClearLog)
        current == ROUTE_WATCHERS -> WatchersScreen(watchersUiState, onRefreshWatchers, back)
        // The settings page hands over a full route (targets or points), which is stored
        // unchanged.
        current == ROUTE_MONITOR_SETTINGS -> MonitorSettingsScreen(uiState, back, onHeadsUpChange) { route.value = it }
        // Picking a target builds its operations route, e.g. package "com.example" becomes
        // "monitor_operations/com.example".
        current == ROUTE_TARGETS -> MonitorTargetsScreen(uiState, back) { route.value = ROUTE_OPERATIONS + it.packageName }
        // removePrefix gives back exactly the package name that was appended when the route was
        // built.
        current.startsWith(ROUTE_OPERATIONS) -> MonitorOperationsScreen(
            current.removePrefix(ROUTE_OPERATIONS),
            uiState,
            back,
            onOperationsChange,
            onShowAllOperationsChange,
            onSuppressAllOperationsWarning,
        )
        // The package and the operation are joined with "/" so that the detail branch can split
        // them apart again.
        current == ROUTE_POINTS -> MonitorPointsScreen(uiState, back) { point ->
            route.value = ROUTE_POINT + point.packageName + "/" + point.operationName
        }
        current.startsWith(ROUTE_POINT) -> {
            // limit = 2 splits only at the first "/", so everything after it stays in the
            // operation. For example, "com.a/CAMERA" gives "com.a" and "CAMERA".
            val (packageName, operation) = current.removePrefix(ROUTE_POINT).split("/", limit = 2)
            // The detail page needs a row that matches both the package and the operation among
            // the rows that monitorPointRows builds from the current state.
            val point = monitorPointRows(uiState).firstOrNull { it.packageName == packageName && it.operationName == operation }
            // If no row matches, for example because the state no longer lists that point, the
            // route steps back to the point list. The early return then stops this pass before any
            // detail page is drawn.
            if (point == null) {
                back()
                return
            }
            // Each callback is bound to this page's package and operation, so the detail page
            // reports only the new value.
            MonitorPointDetailScreen(
                point = point,
                onBack = back,
                onHeadsUpChange = { onPointHeadsUpChange(packageName, operation, it) },
                onOutcomesChange = { onPointOutcomesChange(packageName, operation, it) },
                onBackgroundOnlyChange = { onPointBackgroundOnlyChange(packageName, operation, it) },
                onThrottleChange = { onThrottleChange(packageName, operation, it) },
            )
        }
        else -> ExperimentalHome(
            uiState = uiState,
            logCount = logEntries().size,
            onBack = back,
            onNavigate = { route.value = it },
            onMonitorChange = onMonitorChange,
            onOpenBatterySettings = onOpenBatterySettings,
            onDismissBatteryNotice = onDismissBatteryNotice,
            onEnableUnconfirmedMonitor = onEnableUnconfirmedMonitor,
            onOpenGuard = onOpenGuard,
        )
    }
}

/**
 * Home page: a top bar with the title, the experimental badge and a back button (which leaves the
 * experimental pages), plus the about sheet, controlled by a saved flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExperimentalHome(
    uiState: ExperimentalUiState,
    logCount: Int,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onMonitorChange: (Boolean) -> Unit,
    onOpenBatterySettings: () -> Unit,
    onDismissBatteryNotice: () -> Unit,
    onEnableUnconfirmedMonitor: () -> Unit,
    onOpenGuard: () -> Unit,
) {
    // The context is used for the notification check and is passed down for starting the system
    // settings activity.
    val context = LocalContext.current
    // The flag starts as true, so the "notifications required" notice stays hidden until the first
    // real check runs on resume.
    val notificationsEnabled = remember { mutableStateOf(true) }
    // The check runs on every resume, so coming back from the system notification settings updates
    // the notice without a restart.
    LifecycleResumeEffect(Unit) {
        notificationsEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Nothing needs undoing on pause or dispose.
        PauseOrDisposeResult(this)
    }
    // rememberSaveable keeps the about sheet open across configuration changes. The MutableState
    // itself goes to the content, which can change it.
    val showAbout = rememberSaveable { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title and ExperimentalBadge share one row and are centred
                        // vertically.
                        Text(stringResource(R.string.experimental_title))
                        ExperimentalBadge()
                    }
                },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        ExperimentalScreenContent(
            contentPadding = padding,
            uiState = uiState,
            notificationsEnabled = notificationsEnabled,
            showAbout = showAbout,
            onMonitorChange = onMonitorChange,
            onOpenBatterySettings = onOpenBatterySettings,
            onDismissBatteryNotice = onDismissBatteryNotice,
            onOpenSettings = { onNavigate(ROUTE_MONITOR_SETTINGS) },
            onOpenLog = { onNavigate(ROUTE_MONITOR_LOG) },
            onOpenGuard = onOpenGuard,
            onOpenWatchers = { onNavigate(ROUTE_WATCHERS) },
            onEnableUnconfirmedMonitor = onEnableUnconfirmedMonitor,
            context = context,
            logCount = logCount,
        )
    }
    // The sheet is drawn outside the Scaffold whenever the flag is set, and dismissing it clears
    // the flag.
    if (showAbout.value) {
        MonitorAboutSheet(onDismiss = { showAbout.value = false })
    }
}

/** The monitor switch, its state and the notices that can stop it from working. */
@Composable
internal fun ExperimentalSettingsItem(
    uiState: ExperimentalUiState,
    onMonitorChange: (Boolean) -> Unit,
    onOpenBatterySettings: () -> Unit,
    onDismissBatteryNotice: () -> Unit,
    context: Context,
    onEnableUnconfirmedMonitor: () -> Unit,
    notificationsEnabled: MutableState<Boolean>,
) {
    // The section title sits above one grouped card that holds the switch row and every
    // conditional notice.
    ExperimentalSectionTitle(stringResource(R.string.experimental_monitor_section))
    ExperimentalGroup {
        // The summary text comes from monitorStatusText, so an empty target list overrides
        // whatever status the service reports.
        ExperimentalGroupRow(
            title = { Text(stringResource(R.string.monitor_title)) },
            summary = { Text(stringResource(monitorStatusText(uiState))) },
            suffix = { MonitorSwitchContent(uiState, onMonitorChange) },
        )
        // The manual enable button appears only for UNCONFIRMED. UNCONFIRMED_RUNNING and the other
        // statuses show just the status text.
        if (uiState.monitorStatus == Status.UNCONFIRMED) {
            TextButton(onClick = onEnableUnconfirmedMonitor, modifier = Modifier.padding(start = 8.dp)) {
                Text(stringResource(R.string.monitor_enable_unconfirmed))
            }
        }
        // The partial-watch notice is drawn as error-coloured text by Notice.
        if (uiState.partialWatch) {
            Notice(stringResource(R.string.monitor_partial_watch))
        }
        // notificationsEnabled is refreshed by the caller on each resume, so this block disappears
        // once the user allows notifications and comes back.
        if (!notificationsEnabled.value) {
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            ExperimentalGroupRow(
                title = { Text(stringResource(R.string.monitor_notification_required)) },
                summary = { Text(stringResource(R.string.monitor_notification_summary)) },
            )
            // The intent opens this app's own notification settings page. FLAG_ACTIVITY_NEW_TASK
            // is added because the context given here may not be an Activity.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                modifier = Modifier.padding(start = 8.dp),
            ) { Text(stringResource(R.string.monitor_open_notification_settings)) }
        }
        // showBatteryNotice holds only while the monitor is enabled, the app is not battery-exempt
        // and the notice has not been dismissed.
        if (uiState.showBatteryNotice) {
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            ExperimentalGroupRow(
                icon = { Icon(painterResource(R.drawable.ic_ph_warning_circle), contentDescription = null) },
                title = { Text(stringResource(R.string.monitor_battery_title)) },
                summary = { Text(stringResource(R.string.monitor_battery_summary)) },
            )
            // One button opens the app settings and the other hides the notice through the caller.
            Row(modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)) {
                TextButton(onClick = onOpenBatterySettings) { Text(stringResource(R.string.action_open_app_settings)) }
                TextButton(onClick = onDismissBatteryNotice) { Text(stringResource(R.string.monitor_battery_dismiss)) }
            }
        }
    }
}

/**
 * Resolves the string resource for the monitor summary. Zero targets wins over every status, e.g.
 * CONFIRMED with targetCount 0 still shows monitor_needs_targets. The inner when covers each
 * Status value, so a Status value added without a branch here stops compiling.
 */
private fun monitorStatusText(uiState: ExperimentalUiState): Int = when {
    uiState.targetCount == 0 -> R.string.monitor_needs_targets
    else -> when (uiState.monitorStatus) {
        Status.STOPPED -> R.string.monitor_not_running
        Status.STARTING -> R.string.monitor_checking
        Status.CONFIRMED -> R.string.monitor_check_passed
        Status.UNCONFIRMED -> R.string.monitor_check_unconfirmed
        Status.UNCONFIRMED_RUNNING -> R.string.monitor_registry_unconfirmed_running
        Status.FAILED -> R.string.monitor_check_failed
    }
}

/** Rows that open the monitor settings and the access log. */
@Composable
internal fun ExperimentalLogItem(
    uiState: ExperimentalUiState,
    onOpenSettings: () -> Unit,
    onOpenLog: () -> Unit,
    logCount: Int,
) {
    // targetCount is passed to the plural both as the quantity and as the format argument, e.g. 3
    // picks the "other" form and prints 3.
    ExperimentalGroup(modifier = Modifier.padding(top = 8.dp)) {
        ExperimentalGroupRow(
            modifier = Modifier.clickable(onClick = onOpenSettings),
            title = { Text(stringResource(R.string.monitor_settings_title)) },
            summary = {
                Text(pluralStringResource(R.plurals.monitor_targets_summary, uiState.targetCount, uiState.targetCount))
            },
            suffix = { NavigationArrow() },
        )
        // The divider separates the settings row from the log row inside one card.
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        // An empty log gets its own text. Otherwise logCount fills monitor_log_summary.
        ExperimentalGroupRow(
            modifier = Modifier.clickable(onClick = onOpenLog),
            title = { Text(stringResource(R.string.monitor_log_title)) },
            summary = {
                Text(
                    if (logCount == 0) stringResource(R.string.monitor_log_summary_empty)
                    else stringResource(R.string.monitor_log_summary, logCount),
                )
            },
            suffix = { NavigationArrow() },
        )
    }
}

/**
 * A single clickable row that leads to the guard page, with a shield icon and a forward arrow.
 */
@Composable
internal fun ExperimentalGuardRow(onOpenGuard: () -> Unit) {
    ExperimentalGroupRow(
        modifier = Modifier.clickable(onClick = onOpenGuard),
        icon = { Icon(painterResource(R.drawable.ic_ph_shield), contentDescription = null) },
        title = { Text(stringResource(R.string.guard_title)) },
        summary = { Text(stringResource(R.string.guard_entry_summary)) },
        suffix = { NavigationArrow() },
    )
}

/** Global monitor settings and the way to the targets and the watch points. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MonitorSettingsScreen(
    uiState: ExperimentalUiState,
    onBack: () -> Unit,
    onHeadsUpChange: (Boolean) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Only the rows marked watched are counted, so the summary can be smaller than the number of
    // rows on the point list page.
    val pointCount = monitorPointRows(uiState).count { it.watched }
    // The page is built from a top bar with a back arrow and one settings group inside the page
    // scaffold.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.monitor_settings_title)) }, navigationIcon = { BackButton(onBack) })
        },
    ) { padding ->
        ExperimentalPageScaffold(contentPadding = padding) {
            // The whole group is one lazy item. The nested item calls place its rows inside
            // SettingsGroup.
            item {
                SettingsGroup {
                    item {
                        // The switch shows uiState.headsUp and sends changes to onHeadsUpChange.
                        // It flips only once the state that comes back holds the new value.
                        SwitchRow(
                            label = { Text(stringResource(R.string.monitor_heads_up_title)) },
                            summary = { Text(stringResource(R.string.monitor_heads_up_summary)) },
                            checked = uiState.headsUp,
                            onCheckedChange = onHeadsUpChange,
                        )
                    }
                    // Writes ROUTE_TARGETS; the back step from there returns here through
                    // parentRoute.
                    item {
                        ExperimentalGroupRow(
                            modifier = Modifier.clickable { onNavigate(ROUTE_TARGETS) },
                            title = { Text(stringResource(R.string.monitor_targets_title)) },
                            summary = {
                                Text(pluralStringResource(R.plurals.monitor_targets_summary, uiState.targetCount, uiState.targetCount))
                            },
                            suffix = { NavigationArrow() },
                        )
                    }
                    // Writes ROUTE_POINTS; the summary uses pointCount, computed above.
                    item {
                        ExperimentalGroupRow(
                            modifier = Modifier.clickable { onNavigate(ROUTE_POINTS) },
                            title = { Text(stringResource(R.string.monitor_points_title)) },
                            summary = { Text(pluralStringResource(R.plurals.monitor_points_summary, pointCount, pointCount)) },
                            suffix = { NavigationArrow() },
                        )
                    }
                }
            }
        }
    }
}

/** What the monitor does, with examples of watch points. */
@Composable
private fun MonitorAboutSheet(onDismiss: () -> Unit) {
    // A bottom sheet with the explainer, then one row per entry in MONITOR_EXAMPLES, with a
    // confirm button that dismisses it in the same way as the sheet itself.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.monitor_about_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.monitor_explainer), style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.monitor_examples_title), style = MaterialTheme.typography.titleSmall)
                // Each example has an icon, a title, a body and a line of its setting names.
                MONITOR_EXAMPLES.forEach { example ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                        Icon(painterResource(example.iconRes), contentDescription = null)
                        Column {
                            Text(stringResource(example.titleRes), style = MaterialTheme.typography.bodyLarge)
                            Text(stringResource(example.bodyRes), style = MaterialTheme.typography.bodySmall)
                            // The setting names are joined with " · ", e.g. two resources become
                            // "First · Second".
                            Text(
                                example.settingRes.map { stringResource(it) }.joinToString(" · "),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_got_it)) } },
    )
}

/**
 * Small error-coloured text with the same horizontal inset as the group rows.
 */
@Composable
private fun Notice(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
 */
@Composable
private fun NavigationArrow() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
}
