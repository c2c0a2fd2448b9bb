/*
 * Narrows resolved history for display. rangeStartMillis turns a day count into a local-midnight
 * cutoff, and apply keeps events at or after that cutoff, optionally for one package. timeline
 * splits the events that have accesses into exact and aggregated lists.
 */
package dev.gallanix.appopsnext.presentation.history

import java.time.Instant
import java.time.ZoneId

internal object HistoryFilter {
    fun rangeStartMillis(
        range: HistoryTimeRange,
        nowMillis: Long,
        zoneId: ZoneId,
    ): Long {
        // A range without days yields Long.MIN_VALUE, so no event is cut off by time.
        val days = range.days ?: return Long.MIN_VALUE
        val today = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
        // Today counts as one of the days: days = 1 starts at today's midnight in zoneId, and days
        // = 7 starts at midnight six days earlier.
        return today.minusDays(days - 1L)
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()
    }

    fun apply(
        history: PermissionHistory,
        range: HistoryTimeRange,
        packageName: String?,
        nowMillis: Long,
        zoneId: ZoneId,
    ): PermissionHistory {
        val fromMillis = rangeStartMillis(range, nowMillis, zoneId)
        return history.copy(
            events = history.events.filter { event ->
                event.event.accessTimeMillis >= fromMillis && (packageName == null || event.app.packageName == packageName)
            },
        )
    }

    fun timeline(events: List<ResolvedHistoryEvent>): HistoryTimeline {
        // Events with an accessCount of zero are left out of both lists.
        val visibleEvents = events.filter { it.event.accessCount > 0 }
        return HistoryTimeline(
            individual = visibleEvents.filterNot { it.event.isAggregated },
            intervals = visibleEvents.filter { it.event.isAggregated },
        )
    }
}
