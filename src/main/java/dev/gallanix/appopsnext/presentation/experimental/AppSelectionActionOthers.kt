/*
 * Binds one app to a selection callback so invoking it needs no arguments.
 */
package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.apps.model.InstalledApp

class AppSelectionActionOthers(
    private val onAppSelected: (InstalledApp) -> Unit, private val app: InstalledApp
) : Function0<Unit> {
    override fun invoke() = onAppSelected(app)
}
