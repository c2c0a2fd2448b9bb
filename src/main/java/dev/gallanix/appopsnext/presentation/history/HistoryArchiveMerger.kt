/*
 * Combines live system history with an archived snapshot into one newest-first list. Exact system
 * events are counted per archive key, and their earliest and latest times form a window. Archived
 * exact events are then checked against those counts and that window. The survivors feed an
 * IntervalRecordSubtraction, which trims aggregated system intervals that overlap the archive's
 * coverage ranges. With no archive, the system list is returned unchanged.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.ArchiveKey
import dev.gallanix.appopsnext.history.ArchivedHistory
import dev.gallanix.appopsnext.history.IntervalRecordSubtraction
import dev.gallanix.appopsnext.history.archiveKey
import dev.gallanix.appopsnext.history.rejectionsOnly
import dev.gallanix.appopsnext.history.takeCopy

object HistoryArchiveMerger {
    fun merge(
        system: List<ResolvedHistoryEvent>,
        archived: ArchivedHistory?,
    ): List<ResolvedHistoryEvent> {
        if (archived == null) return system
        val systemExact = system.filterNot { it.event.isAggregated }

        val systemCounts = mutableMapOf<ArchiveKey, Int>()
        systemExact.forEach { item -> systemCounts.merge(item.archiveKey(), 1, Int::plus) }
        // With no exact system events the window becomes Long.MAX_VALUE..Long.MIN_VALUE, an empty
        // range, so every archived exact event is kept and takeCopy is never called.
        val fromMillis = systemExact.minOfOrNull { it.event.accessTimeMillis } ?: Long.MAX_VALUE
        val toMillis = systemExact.maxOfOrNull { it.event.accessTimeMillis } ?: Long.MIN_VALUE

        // Archived exact events inside the system's time window are dropped when the system still reports them.
        val archivedExact = archived.events.filter { item ->
            if (item.event.isAggregated) return@filter false
            val time = item.event.accessTimeMillis
            val inWindow = time in fromMillis..toMillis
            !inWindow || !systemCounts.takeCopy(item.archiveKey())
        }
        val exactRemainder = IntervalRecordSubtraction(archivedExact.map { it.event })
        val systemIntervals = system.filter { it.event.isAggregated }.mapNotNull { item ->
            val start = item.event.intervalStartTimeMillis
                ?: item.event.accessTimeMillis
            val end = item.event.accessTimeMillis

            // Fully covered intervals keep only rejections; partly covered ones lose the archived accesses.
            val event = if (item.event.accessCount == 0) {
                item.event
            } else if (archived.coverage.any { start >= it.first && end <= it.last }) {
                item.event.rejectionsOnly()
            } else if (archived.coverage.any { start <= it.last && it.first <= end }) {
                exactRemainder.remainder(item.event)
            } else {
                item.event
            }
            // A null result from remainder makes mapNotNull drop the interval entirely.
            event?.let { item.copy(event = it) }
        }
        return (systemExact + archivedExact + systemIntervals)
            .sortedByDescending { it.event.accessTimeMillis }
    }
}
