/*
 * Builds per-day access totals for a chart covering the last dayCount calendar days up to and
 * including the day of nowMillis in the given zone. Each event's access time is converted to a
 * local date, events outside the window are dropped, and accessCount values are summed per date.
 */
package dev.gallanix.appopsnext.presentation.history

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object HistoryStatistics {
    private const val DEFAULT_DAY_COUNT = 7

    fun dailyCounts(
        events: List<ResolvedHistoryEvent>,
        nowMillis: Long,
        zoneId: ZoneId,
        dayCount: Int = DEFAULT_DAY_COUNT,
    ): List<DailyHistoryCount> {
        // Zero or negative dayCount throws IllegalArgumentException.
        require(dayCount > 0) { "dayCount must be positive" }
        val endDate = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
        // With dayCount 7 and today as day D, startDate is D minus 6, so the inclusive window
        // holds exactly seven dates.
        val startDate = endDate.minusDays(dayCount - 1L)
        val countsByDate =
            events
                .map { event ->
                    Instant.ofEpochMilli(event.event.accessTimeMillis).atZone(zoneId).toLocalDate() to
                        event.event.accessCount
                }.filter { (date, _) -> !date.isBefore(startDate) && !date.isAfter(endDate) }
                .groupBy(keySelector = { it.first }, valueTransform = { it.second })
                .mapValues { (_, values) -> values.sum() }

        // One entry per day from startDate to endDate in order; days without events get 0, so the
        // list size always equals dayCount.
        return List(dayCount) { offset ->
            val date = startDate.plusDays(offset.toLong())
            DailyHistoryCount(date = date, count = countsByDate[date] ?: 0)
        }
    }
}
