/*
 * Turns each permission into a PermissionHistory by looking up its snapshot, failure and optional
 * archive entry under the permission's shell operation name. Snapshot events are optionally merged
 * with archived ones first. The merged list is then filtered for system apps for display. The
 * raw-interval flag, however, is taken from the unfiltered list.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.ArchivedHistory
import dev.gallanix.appopsnext.history.HistorySnapshot
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import dev.gallanix.appopsnext.history.model.HistoryPermission

internal object HistorySnapshotPresentation {
    fun resolve(
        permissions: List<HistoryPermission>,
        snapshots: Map<String, HistorySnapshot>,
        failures: Map<String, AppOpHistoryFailureReason>,
        hideSystemApps: Boolean,
        archive: Map<String, ArchivedHistory>? = null,
    ): List<PermissionHistory> {
        // Output has one entry per permission, in input order; an operation with no snapshot
        // yields an empty event list and a null fetch time, but can still carry a failure reason.
        return permissions.map { permission ->
            val key = permission.shellOperationName
            val snapshot = snapshots[key]
            // The merger runs whenever an archive is given, even without an entry for this operation
            val events =
                if (archive != null) {
                    HistoryArchiveMerger.merge(snapshot?.events ?: emptyList(), archive[key])
                } else {
                    snapshot?.events ?: emptyList()
                }
            // hasRawIntervalAccessEvent checks the list before hiding system apps, so a hidden
            // system app's non-aggregated event still sets it.
            PermissionHistory(
                permission = permission,
                events = events.filter { event -> !hideSystemApps || !event.app.isSystemApp },
                fetchedAtMillis = snapshot?.fetchedAtMillis,
                failureReason = failures[key],
                hasRawIntervalAccessEvent = events.any { event -> !event.event.isAggregated },
            )
        }
    }
}
