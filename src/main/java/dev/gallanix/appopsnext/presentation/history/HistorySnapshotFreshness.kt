/*
 * Decides whether a snapshot fetched at a given time is still within the interval; a missing or
 * future fetch time counts as stale.
 */
package dev.gallanix.appopsnext.presentation.history

internal object HistorySnapshotFreshness {
    fun isFresh(
        fetchedAtMillis: Long?,
        nowMillis: Long,
        intervalMillis: Long,
    ): Boolean = fetchedAtMillis != null &&
        fetchedAtMillis <= nowMillis &&
        nowMillis - fetchedAtMillis < intervalMillis
}
