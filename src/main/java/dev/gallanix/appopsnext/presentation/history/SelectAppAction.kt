/*
 * Turns a callback and one summary into a no-argument action that passes summary.app to the
 * callback when invoked.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.apps.model.InstalledApp

internal class SelectAppAction(
    private val onAppSelected: (InstalledApp) -> Unit,
    private val summary: AppHistorySummary
) : () -> Unit {
    override fun invoke() {
        onAppSelected(summary.app)
    }
}
