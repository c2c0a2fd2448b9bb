/*
 * Click action for a permission row. It forwards the row's permission to the selection callback
 * only when the history has a fetch time, so unfetched rows ignore taps.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class HistoryOverviewPermissionClick(
    private val history: PermissionHistory,
    private val onPermissionSelected: (HistoryPermission) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (history.fetchedAtMillis != null) {
            onPermissionSelected(history.permission)
        }
    }
}
