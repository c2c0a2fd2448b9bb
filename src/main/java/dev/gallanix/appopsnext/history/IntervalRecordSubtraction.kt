package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent

/**
 * Takes the accesses already shown as exact records out of the intervals that overlap them, so no
 * access is counted twice.
 */
internal class IntervalRecordSubtraction(private val exact: List<AppOpHistoryEvent>) {
    /** The interval less the exact accesses inside it, or null when nothing is left. */
    fun remainder(interval: AppOpHistoryEvent): AppOpHistoryEvent? {
        val start = interval.intervalStartTimeMillis ?: interval.accessTimeMillis
        val inside = exact.filter {
            it.uid == interval.uid &&
                it.packageName == interval.packageName &&
                it.attributionTag == interval.attributionTag &&
                it.accessTimeMillis in start..interval.accessTimeMillis
        }.sumOf { it.accessCount }
        val left = (interval.accessCount - inside).coerceAtLeast(0)
        if (left == 0) return interval.rejectionsOnly()
        return interval.copy(accessCount = left)
    }
}

/** A copy keeping only the rejections, or null when there are none. */
internal fun AppOpHistoryEvent.rejectionsOnly(): AppOpHistoryEvent? =
    if (rejectCount > 0) copy(accessCount = 0, durationMillis = null) else null
