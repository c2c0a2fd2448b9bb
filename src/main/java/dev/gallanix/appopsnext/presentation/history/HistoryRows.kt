/*
 * Draws the rows of the history lists: a card per permission, a timeline row per event and a
 * statistics row per app. The last two go through HistoryAppRow, whose groupShape rounds only a
 * group's outer corners, so consecutive rows read as one card. Every timestamp is formatted by
 * formatHistoryTime, and isForeground turns a uid state string into a foreground or background
 * label, or into nothing.
 */
package dev.gallanix.appopsnext.presentation.history

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.displayName
import dev.gallanix.appopsnext.presentation.components.AppIcon
import dev.gallanix.appopsnext.presentation.components.PermissionEntryIcon
import java.text.DateFormat
import java.util.Date

/**
 * Uses the default locale and time zone with short date and time styles, and builds a new
 * formatter on each call.
 */
internal fun formatHistoryTime(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

/** Rows of one group share a card: only the first and last row round their outer corners. */
private fun groupShape(isFirst: Boolean, isLast: Boolean) = RoundedCornerShape(
    topStart = if (isFirst) 18.dp else 4.dp,
    topEnd = if (isFirst) 18.dp else 4.dp,
    bottomStart = if (isLast) 18.dp else 4.dp,
    bottomEnd = if (isLast) 18.dp else 4.dp,
)

/** Numeric uid states up to foreground (500) and every named state but bg and cached are foreground. */
private fun isForeground(uidState: String): Boolean? =
    uidState.toIntOrNull()?.let { it <= 500 } ?: when (uidState) {
        "" -> null
        "bg", "cch", "cached", "background" -> false
        else -> true
    }

@Composable
internal fun PermissionHistoryCard(
    history: PermissionHistory,
    onSelect: () -> Unit,
    isDragging: Boolean,
    modifier: Modifier = Modifier,
) {
    val subtle = MaterialTheme.colorScheme.onSurfaceVariant
    // The whole card is the click target. Its shadow rises to 8 dp only while the card is being
    // dragged.
    Surface(
        onClick = onSelect,
        modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shadowElevation = if (isDragging) 8.dp else 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PermissionEntryIcon(history.permission.shellOperationName)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    history.permission.displayName(),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The interval count variant is used only when some accesses come from aggregated
                // intervals. Otherwise just accesses and denials are shown.
                Text(
                    if (history.intervalAccessCount > 0) {
                        stringResource(
                            R.string.history_access_reject_interval_counts,
                            history.recordCount,
                            history.rejectCount,
                            history.intervalAccessCount,
                        )
                    } else {
                        stringResource(R.string.history_access_reject_counts, history.recordCount, history.rejectCount)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Events without an access are skipped, so a permission with only denials shows
                // the never recorded text. This is the same rule appHistorySummaries uses for
                // lastAccessMillis.
                val latest = history.events.filter { it.event.accessCount > 0 }.maxOfOrNull { it.event.accessTimeMillis }
                Text(
                    latest?.let { stringResource(R.string.history_latest_record, formatHistoryTime(it)) }
                        ?: stringResource(R.string.history_never_recorded),
                    color = subtle,
                    style = MaterialTheme.typography.bodySmall,
                )
                val fetchedAt = history.fetchedAtMillis
                // A fetch time takes priority over a failure. So a failed refresh after an earlier
                // successful fetch still shows that fetch's time, and the not loaded text appears
                // only when nothing was ever fetched.
                Text(
                    when {
                        fetchedAt != null -> stringResource(R.string.history_snapshot_updated, formatHistoryTime(fetchedAt))
                        history.failureReason != null -> stringResource(R.string.history_not_loaded)
                        else -> stringResource(R.string.history_never_updated)
                    },
                    color = subtle,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The drag handle has a content description because it is how the list is reordered.
            // The chevron below has none because it is decorative.
            Icon(
                painterResource(R.drawable.ic_drag_handle),
                contentDescription = stringResource(R.string.history_reorder_permissions),
                tint = subtle,
            )
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, tint = subtle)
        }
    }
}

@Composable
internal fun TimelineHistoryItem(
    event: ResolvedHistoryEvent,
    isFirst: Boolean,
    isLast: Boolean,
    onAppSelected: () -> Unit,
) {
    val record = event.event
    // The interval start is read only for aggregated records, and only when it is present.
    val start = record.intervalStartTimeMillis
    val details = buildList {
        // Milliseconds are cut to whole seconds before formatting. For example, 95 500 ms becomes
        // 95 s, shown as "01:35".
        record.durationMillis?.let { add(DateUtils.formatElapsedTime(it / 1000)) }
        // An empty uid state makes isForeground return null, and then no foreground or background
        // label is added.
        isForeground(record.uidState)?.let {
            add(stringResource(if (it) R.string.history_foreground else R.string.history_background))
        }
        record.attributionTag?.let { add(stringResource(R.string.history_attribution, it)) }
        // Aggregated records always show their access count. Single records show it only above 1,
        // since a plain row already stands for one access.
        if (record.isAggregated) {
            add(stringResource(R.string.history_aggregated_access_count, record.accessCount))
        } else if (record.accessCount > 1) {
            add(stringResource(R.string.history_apps_access_unit, record.accessCount))
        }
        // The rejection count is listed only when at least one access was rejected.
        if (record.rejectCount > 0) add(stringResource(R.string.history_rejections, record.rejectCount))
    }
    HistoryAppRow(event.app, onAppSelected, isFirst, isLast) {
        Text(
            if (record.isAggregated && start != null) {
                stringResource(R.string.history_interval_end, formatHistoryTime(start), formatHistoryTime(record.accessTimeMillis))
            } else {
                formatHistoryTime(record.accessTimeMillis)
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // The details line is left out when none of the parts apply, so the row does not end in an
        // empty line.
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun HistoryAppStatisticsItem(
    summary: AppHistorySummary,
    onClick: () -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // The interval count is appended only when the app has aggregated accesses.
    val counts = buildList {
        add(stringResource(R.string.history_apps_access_unit, summary.accessCount))
        add(stringResource(R.string.history_apps_denied_unit, summary.rejectCount))
        if (summary.intervalAccessCount > 0) add(stringResource(R.string.history_apps_interval_count, summary.intervalAccessCount))
    }
    HistoryAppRow(summary.app, onClick, isFirst, isLast) {
        Text(counts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        // An app with only denials has a null lastAccessMillis, so its latest record line is left
        // out.
        summary.lastAccessMillis?.let {
            Text(
                stringResource(R.string.history_latest_record, formatHistoryTime(it)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One app's row of a history list: its icon and label over [content], a group part by position. */
@Composable
private fun HistoryAppRow(
    app: InstalledApp,
    onClick: () -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 2 dp bottom gap, smaller than a card's 8 dp, and the shape chosen by position make
    // consecutive rows look like one rounded group.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
        shape = groupShape(isFirst, isLast),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(packageName = app.packageName, appLabel = app.label, size = 40.dp, userId = app.userId)
            Column(Modifier.weight(1f)) {
                Text(app.label, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                content()
            }
        }
    }
}
