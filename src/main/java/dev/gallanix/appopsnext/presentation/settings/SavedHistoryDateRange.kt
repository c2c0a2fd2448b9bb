/*
 * Inclusive day range for saved history, clamped to given bounds with start never after end.
 */
package dev.gallanix.appopsnext.presentation.settings

import java.time.LocalDate
import java.time.ZoneId

data class SavedHistoryDateRange(
    val start: LocalDate,
    val end: LocalDate,
) {
    /**
     * Returns half-open millis from the start day's midnight to the midnight after the end, so a
     * one-day range covers that whole day in the zone.
     */
    fun millis(zoneId: ZoneId): Pair<Long, Long> =
        start.atStartOfDay(zoneId).toInstant().toEpochMilli() to
            end.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()

    fun withStart(date: LocalDate, earliest: LocalDate, latest: LocalDate): SavedHistoryDateRange {
        val newStart = date.coerceIn(earliest, latest)
        // The old end is clamped and then raised to at least the new start, so the range never
        // inverts.
        return copy(start = newStart, end = maxOf(end.coerceIn(earliest, latest), newStart))
    }

    fun withEnd(date: LocalDate, earliest: LocalDate, latest: LocalDate): SavedHistoryDateRange {
        val newEnd = date.coerceIn(earliest, latest)
        return copy(start = minOf(start.coerceIn(earliest, latest), newEnd), end = newEnd)
    }

    /**
     * Reuses withStart with the current start, which clamps both ends.
     */
    fun clampedTo(earliest: LocalDate, latest: LocalDate): SavedHistoryDateRange =
        withStart(start, earliest, latest)
}
