/*
 * Shared building blocks for the history screens: content padding and item keys that the drag
 * handler depends on, time range labels and chips, the failure card, loading and empty
 * placeholders, the app filter button, the three-count summary card and a seven-day bar chart. All
 * state comes in as parameters. The chart remembers its day counts from
 * HistoryStatistics.dailyCounts, and the filter bar remembers its scroll position.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Side and bottom padding of the history lists. There is no top padding, so item offsets match
 * pointer positions in the drag handler.
 */
internal val historyContentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)

/** The drag handler reads the operation name back from this prefix. */
internal fun historyPermissionItemKey(shellOperationName: String): Any = "history_permission:$shellOperationName"

/**
 * The when has no else, so adding a HistoryTimeRange means adding a label here, or the code does
 * not compile.
 */
@StringRes
internal fun contextLabelRes(timeRange: HistoryTimeRange): Int = when (timeRange) {
    HistoryTimeRange.TODAY -> R.string.history_range_today
    HistoryTimeRange.WEEK -> R.string.history_range_week
    HistoryTimeRange.MONTH -> R.string.history_range_month
    HistoryTimeRange.ALL -> R.string.history_range_all
}

@Composable
internal fun HistoryFilterBar(
    selected: HistoryTimeRange,
    available: List<HistoryTimeRange>,
    onSelected: (HistoryTimeRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row scrolls sideways instead of wrapping, so chips keep their size on narrow screens.
    // Only the ranges in available get a chip, in the order given. If selected is not among them,
    // no chip is highlighted.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        available.forEach { range ->
            FilterChip(
                selected = range == selected,
                onClick = { onSelected(range) },
                label = { Text(stringResource(contextLabelRes(range))) },
            )
        }
    }
}

/**
 * The error container colours mark the card as a problem notice, whatever text it carries.
 */
@Composable
internal fun HistoryStatusCard(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Text(text, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * This is composable only because stringResource needs a composition. A new failure reason needs
 * its own branch here.
 */
@Composable
internal fun historyFailureMessage(reason: AppOpHistoryFailureReason): String = stringResource(
    when (reason) {
        AppOpHistoryFailureReason.BACKEND_UNAVAILABLE -> R.string.history_failure_backend
        AppOpHistoryFailureReason.COMMAND_FAILED -> R.string.history_failure_command
        AppOpHistoryFailureReason.TIMED_OUT -> R.string.history_failure_timeout
    },
)

@Composable
internal fun LoadingSection() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun EmptyHistoryMessage() {
    Text(
        text = stringResource(R.string.history_empty),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Filled while a filter is set, outlined otherwise. */
@Composable
internal fun HistoryAppFilterButton(appFilterLabel: String, isFiltered: Boolean, onClick: () -> Unit) {
    // Both button styles share one label lambda, so the text is always one line with an ellipsis
    // whether or not a filter is set.
    val label: @Composable () -> Unit = { Text(appFilterLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    if (isFiltered) FilledTonalButton(onClick = onClick) { label() } else OutlinedButton(onClick = onClick) { label() }
}

/** Accesses, denials and apps of the shown range; tapping the apps opens the app statistics. */
@Composable
internal fun DetailSummary(
    accessCount: Int,
    rejectCount: Int,
    appCount: Int,
    onAppsSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // The three weight(1f) cells split the width into equal thirds. Only the apps cell is
        // clickable, and its primary colour marks it as the tappable one.
        Row(horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            SummaryCell(stringResource(R.string.history_apps_access_unit, accessCount), Modifier.weight(1f))
            SummaryCell(stringResource(R.string.history_apps_denied_unit, rejectCount), Modifier.weight(1f))
            SummaryCell(
                stringResource(R.string.history_apps_involved, appCount),
                Modifier.weight(1f).clickable(onClick = onAppsSelected),
                MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun SummaryCell(
    text: String,
    modifier: Modifier,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface,
) {
    Text(
        text = text,
        modifier = modifier.padding(vertical = 16.dp, horizontal = 8.dp),
        color = color,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Accesses of one day in the chart window. */
internal data class DailyHistoryCount(val date: LocalDate, val count: Int)

/** Accesses per day over the last seven days, today last. */
@Composable
internal fun SevenDayHistoryChart(events: List<ResolvedHistoryEvent>, modifier: Modifier = Modifier) {
    /**
     * The counts are recomputed only when events changes. The current time and zone are read at
     * that moment, not on each recomposition.
     */
    val counts = remember(events) {
        HistoryStatistics.dailyCounts(events, System.currentTimeMillis(), ZoneId.systemDefault())
    }
    /**
     * coerceAtLeast(1) prevents division by zero when every day has zero accesses. maxOf throws on
     * an empty list, so dailyCounts has to return at least one day.
     */
    val highest = counts.maxOf { it.count }.coerceAtLeast(1)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.history_seven_day_title), style = MaterialTheme.typography.titleSmall)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Each day gets an equal-width column. Bottom alignment makes every bar grow up
                // from a shared baseline under the count label.
                counts.forEach { day ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(day.count.toString(), style = MaterialTheme.typography.labelSmall)
                        // The bar height is scaled to the busiest day. For example, with a highest
                        // of 8, a count of 2 gives 96 × 2 / 8 = 24 dp. A count of 0 gives 0 dp,
                        // raised to 2 dp so empty days still show a stub.
                        Box(
                            Modifier
                                .padding(vertical = 4.dp)
                                .fillMaxWidth()
                                .height((96.dp * day.count / highest).coerceAtLeast(2.dp))
                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)),
                        )
                        // The weekday name is the short form in the device's default locale.
                        Text(
                            day.date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
