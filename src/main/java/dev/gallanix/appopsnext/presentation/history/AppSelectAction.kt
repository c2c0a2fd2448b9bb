package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.apps.model.InstalledApp

/**
 * Each invocation passes this event's app to onAppSelected.
 */
private class AppSelectAction(
    private val onAppSelected: (InstalledApp) -> Unit,
    private val item: ResolvedHistoryEvent
) : () -> Unit {
    override fun invoke() {
        onAppSelected(item.app)
    }
}
