/*
 * Shows a capture of the device's appops mode watchers, grouped by the process that registered
 * them. WatchersScreen asks for a new capture through onRefresh each time the screen resumes and
 * on pull to refresh, and ties the refresh indicator to uiState.loading. WatchersScreenHeader and
 * WatcherOwnerItem only read WatchersUiState and WatcherOwner and hold no data of their own. The
 * one piece of local state is each owner's expanded flag.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.gallanix.appopsnext.R

/**
 * The appops mode watchers of the device, one entry per registering process. The capture runs
 * again each time the screen resumes and on pull to refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchersScreen(
    uiState: WatchersUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // The Unit key keeps this effect from restarting on recomposition, so only a lifecycle resume
    // starts a refresh. That includes the first resume after the screen opens, so no separate
    // initial load is needed.
    LifecycleResumeEffect(Unit) {
        onRefresh()
        PauseOrDisposeResult(this)
    }
    // The pull indicator and the resume refresh share one flag, uiState.loading, so a refresh
    // started on resume also shows the spinner.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.watchers_title)) },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.loading,
            onRefresh = onRefresh,
            modifier = Modifier.padding(padding),
        ) {
            WatchersScreenPullToRefreshContent(uiState, onRefresh)
        }
    }
}

@Composable
internal fun WatchersScreenHeader(uiState: WatchersUiState, onRefresh: () -> Unit) {
    // The context lets getTimeFormat follow the device's 12 or 24 hour setting.
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.watchers_explainer), style = MaterialTheme.typography.bodyMedium)
        // The time line appears only after a capture has finished once. A null capturedAtMillis
        // hides it instead of showing a placeholder.
        uiState.capturedAtMillis?.let { time ->
            Text(
                stringResource(R.string.watchers_snapshot_time, DateFormat.getTimeFormat(context).format(time)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only one problem line is shown, in this order: unavailable, then incomplete, then empty.
        // The empty case needs a finished capture and no load in flight. For example, loading =
        // true with no owners gives null, so the empty text never flashes during the first load or
        // during a refresh.
        val problem = when {
            uiState.unavailable -> R.string.watchers_unavailable
            uiState.incomplete -> R.string.watchers_incomplete
            !uiState.loading && uiState.capturedAtMillis != null && uiState.owners.isEmpty() -> R.string.watchers_empty
            else -> null
        }
        problem?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The retry button appears only for the unavailable case. An incomplete capture gets no
        // button, although pull to refresh still works.
        if (uiState.unavailable) {
            TextButton(onClick = onRefresh) { Text(stringResource(R.string.action_retry)) }
        }
    }
}

/** One registering process: its apps, uid and pid, and its registrations when expanded. */
@Composable
internal fun WatcherOwnerItem(owner: WatcherOwner) {
    // The uid and pid keys reset the flag when this item is reused for another process.
    // rememberSaveable keeps the flag across configuration changes.
    var expanded by rememberSaveable(owner.uid, owner.pid) { mutableStateOf(false) }
    ExperimentalGroup(modifier = Modifier.padding(bottom = 8.dp)) {
        // Tapping the row toggles the details. The title joins the app labels with commas and
        // falls back to the unresolved text when no app is known. The summary shows the uid, pid
        // and number of registrations.
        ExperimentalGroupRow(
            modifier = Modifier.clickable { expanded = !expanded },
            title = {
                Text(owner.apps.joinToString { it.label }.ifEmpty { stringResource(R.string.watchers_owner_unresolved) })
            },
            summary = {
                Text(
                    stringResource(R.string.watchers_uid, owner.uid) + " · pid ${owner.pid} · " +
                        stringResource(R.string.watchers_owner_summary, owner.registrations.size),
                )
            },
            suffix = {
                Text(
                    stringResource(if (expanded) R.string.watchers_collapse else R.string.watchers_expand),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            },
        )
        // The collapsed state shows only the row. Expanding adds the package line, when there are
        // packages, and one detail line per registration.
        if (expanded) {
            if (owner.apps.isNotEmpty()) {
                WatcherDetail(stringResource(R.string.watchers_owner_packages, owner.apps.joinToString { it.packageName }))
            }
            // Each registration becomes a single line made of its callbackId and its scope parts.
            // For example, a registration with no operations or packages and watchingUid -1 reads
            // "callbackId: reported op · unrestricted uid".
            owner.registrations.forEach { watcher ->
                val scope = buildList {
                    // The reported operation always comes first. The operation and package filters
                    // follow only when they are non-empty.
                    add(stringResource(R.string.watchers_reported_op, watcher.reportedOperation))
                    if (watcher.operations.isNotEmpty()) {
                        add(stringResource(R.string.watchers_operations) + ": " + watcher.operations.joinToString())
                    }
                    if (watcher.packages.isNotEmpty()) {
                        add(stringResource(R.string.watchers_packages) + ": " + watcher.packages.joinToString())
                    }
                    // A negative watchingUid is shown as no uid filter. Zero and positive values
                    // are shown as the filtered uid.
                    add(
                        if (watcher.watchingUid < 0) stringResource(R.string.watchers_uid_unrestricted)
                        else stringResource(R.string.watchers_uid_filter, watcher.watchingUid),
                    )
                }
                WatcherDetail("${watcher.callbackId}: " + scope.joinToString(" · "))
            }
        }
    }
}

/**
 * The 16 dp side padding lines the detail text up with the group row above it.
 */
@Composable
private fun WatcherDetail(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    )
}
