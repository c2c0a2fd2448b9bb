/*
 * Lays out the permission history detail screen as a single lazy list, top to bottom. It shows a
 * time range selector, an optional failure reason, a summary, an optional interval access count, a
 * chart and the app filter. After those comes either a loading indicator, an empty message, or the
 * timeline rows. Nothing is remembered here: every value and callback comes from the caller, and
 * showAppFilter is the caller's mutable state passed through to the filter section. The history
 * argument drives the failure and loading checks, while filtered feeds the summary and interval
 * count.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun PermissionHistoryDetailContent(
    contentPadding: PaddingValues,
    timeRange: HistoryTimeRange,
    savingIndividualRecords: Boolean,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
    history: PermissionHistory?,
    filtered: PermissionHistory?,
    onAppsSelected: () -> Unit,
    chartEvents: List<ResolvedHistoryEvent>,
    appFilterLabel: String,
    appFilter: String?,
    isLoading: Boolean,
    timeline: HistoryTimeline,
    onAppSelected: (InstalledApp) -> Unit,
    hasIndividualRecords: Boolean,
    showAppFilter: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = historyContentPadding,
        verticalArrangement = Arrangement.Top,
    ) {
        item {
            TimeRangeSection(
                selected = timeRange,
                savingIndividualRecords = savingIndividualRecords,
                onSelected = onTimeRangeChange,
            )
        }
        // The failure section depends on the unfiltered history, so it appears even when filtering
        // empties the results.
        history?.failureReason?.let { failureReason ->
            item {
                FailureReasonSection(reason = failureReason)
            }
        }
        item {
            DetailSummarySection(filtered = filtered, onAppsSelected = onAppsSelected)
        }
        // A null or zero count skips the section entirely instead of showing zero.
        filtered?.intervalAccessCount?.takeIf { it > 0 }?.let { count ->
            item {
                IntervalAccessCountSection(count = count)
            }
        }
        item {
            ChartSection(events = chartEvents)
        }
        item {
            AppFilterSection(
                appFilterLabel = appFilterLabel,
                appFilter = appFilter,
                showAppFilter = showAppFilter,
            )
        }
        // The loading item replaces the timeline only while loading with no history yet; once
        // history exists, a reload keeps showing the current timeline or the empty message.
        if (isLoading && history == null) {
            item { LoadingSection() }
        } else {
            when {
                timeline.isEmpty -> {
                    item {
                        EmptyHistoryMessage()
                    }
                }

                else -> {
                    val individual = timeline.individual
                    // Keys join package name, access time and attribution tag with the row index,
                    // so events sharing all three fields still get distinct keys.
                    itemsIndexed(
                        items = individual,
                        key = { index, item ->
                            "${item.event.packageName}:${item.event.accessTimeMillis}:${item.event.attributionTag}:$index"
                        },
                    ) { index, item ->
                        IndividualHistoryRow(
                            items = individual,
                            timeline = timeline,
                            onAppSelected = onAppSelected,
                            index = index,
                        )
                    }
                    // Interval header and rows are added only when interval events exist, and they
                    // appear even when the individual list is empty.
                    if (timeline.intervals.isNotEmpty()) {
                        item {
                            IntervalsHeader(
                                timeline = timeline,
                                hasIndividualRecords = hasIndividualRecords,
                                savingIndividualRecords = savingIndividualRecords,
                            )
                        }
                        val intervals = timeline.intervals
                        // The interval prefix keeps these keys from matching individual-row keys
                        // built from the same event fields and index, since both lists share one
                        // lazy column.
                        itemsIndexed(
                            items = intervals,
                            key = { index, item ->
                                "interval:${item.event.packageName}:${item.event.accessTimeMillis}:${item.event.attributionTag}:$index"
                            },
                        ) { index, item ->
                            IntervalHistoryRow(
                                items = intervals,
                                timeline = timeline,
                                onAppSelected = onAppSelected,
                                index = index,
                            )
                        }
                    }
                }
            }
        }
    }
}
