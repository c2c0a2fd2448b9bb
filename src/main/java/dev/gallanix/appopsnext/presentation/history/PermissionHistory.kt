package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import dev.gallanix.appopsnext.history.model.HistoryPermission

/**
 * The events of one operation, newest first. fetchedAtMillis is null until the operation was read
 * once; hasRawIntervalAccessEvent tells whether any individual (non-interval) record exists.
 */
data class PermissionHistory(
    val permission: HistoryPermission,
    val events: List<ResolvedHistoryEvent>,
    val fetchedAtMillis: Long?,
    val failureReason: AppOpHistoryFailureReason?,
    val hasRawIntervalAccessEvent: Boolean,
) {
    /** Accesses of every event, individual and interval. */
    val recordCount: Int get() = events.sumOf { it.event.accessCount }
    val rejectCount: Int get() = events.sumOf { it.event.rejectCount }
    val appCount: Int get() = events.distinctBy { it.app.packageName to it.app.uid }.size
    val intervalAccessCount: Int get() = events.filter { it.event.isAggregated }.sumOf { it.event.accessCount }
}
