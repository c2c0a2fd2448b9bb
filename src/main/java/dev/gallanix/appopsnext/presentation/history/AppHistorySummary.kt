/*
 * Builds per-app totals from resolved history events and orders them for the app statistics list.
 * appHistorySummaries groups the events by app, and a HistoryAppSort entry orders the result.
 * SortMenuItems writes the chosen order and closes the menu through two MutableState values owned
 * by the caller. SortButtonLabel shows the current order.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp

/** The history of one app within the shown range. lastAccessMillis is null for denials only. */
internal data class AppHistorySummary(
    val app: InstalledApp,
    val accessCount: Int,
    val rejectCount: Int,
    val intervalAccessCount: Int,
    val lastAccessMillis: Long?,
)

/** One summary per app, in the order the apps first appear. */
internal fun appHistorySummaries(events: List<ResolvedHistoryEvent>): List<AppHistorySummary> =
    events.groupBy { it.app }.map { (app, appEvents) ->
        AppHistorySummary(
            app = app,
            accessCount = appEvents.sumOf { it.event.accessCount },
            rejectCount = appEvents.sumOf { it.event.rejectCount },
            intervalAccessCount = appEvents.filter { it.event.isAggregated }.sumOf { it.event.accessCount },
            lastAccessMillis = appEvents.filter { it.event.accessCount > 0 }.maxOfOrNull { it.event.accessTimeMillis },
        )
    }

/** Each order puts the largest first; ties fall back to the label. */
internal enum class HistoryAppSort(@param:StringRes val labelRes: Int, private val measure: (AppHistorySummary) -> Long) {
    /**
     * Apps with only denials have no access time. They map to Long.MIN_VALUE, so they sort after
     * every app with an access and are then ordered by label.
     */
    RECENT(R.string.history_apps_sort_recent, { it.lastAccessMillis ?: Long.MIN_VALUE }),
    /**
     * Every measure returns Long so that one comparator type serves all four orders.
     */
    ACCESSES(R.string.history_apps_sort_accesses, { it.accessCount.toLong() }),
    DENIALS(R.string.history_apps_sort_denials, { it.rejectCount.toLong() }),
    /**
     * Accesses and denials are added together. For example, 3 accesses and 2 denials (5) rank
     * above 4 accesses and no denials (4).
     */
    ACTIVITY(R.string.history_apps_sort_activity, { it.accessCount.toLong() + it.rejectCount }),
    ;

    /**
     * The label tie-break ignores case, so "alpha" comes before "Beta". sortedWith is stable, so
     * apps equal in both measure and label keep their input order.
     */
    fun sort(summaries: List<AppHistorySummary>): List<AppHistorySummary> =
        summaries.sortedWith(compareByDescending(measure).thenBy { it.app.label.lowercase() })
}

/**
 * The icon has no content description because the text next to it already names the order.
 */
@Composable
internal fun SortButtonLabel(sort: HistoryAppSort) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_ph_sort_descending), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(sort.labelRes))
    }
}

/** Picking an order stores it and closes the menu. */
@Composable
internal fun ColumnScope.SortMenuItems(
    sortOrder: MutableState<HistoryAppSort>,
    sortMenuExpanded: MutableState<Boolean>,
) {
    // The menu lists the orders in declaration order: recent, accesses, denials, activity.
    HistoryAppSort.entries.forEach { sort ->
        DropdownMenuItem(
            text = { Text(stringResource(sort.labelRes)) },
            onClick = {
                sortOrder.value = sort
                sortMenuExpanded.value = false
            },
        )
    }
}
