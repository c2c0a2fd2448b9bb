/*
 * Wraps a selection callback and one app into a no-argument click action.
 */
package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.apps.model.InstalledApp

class AppSelectionAction(
    private val onAppSelected: (InstalledApp) -> Unit, private val app: InstalledApp
) : Function0<Unit> {
    override fun invoke() = onAppSelected(app)
}
