/*
 * Adapts BatchOperationsViewModel.requestPermissionBatch into a three-argument function value for
 * a single installed app.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.presentation.batch.PermissionBatchSelection

internal class RequestPermissionBatchRef(
    private val viewModel: BatchOperationsViewModel,
) : Function3<InstalledApp, List<PermissionBatchSelection>, AppOpMode, Unit> {
    /**
     * Forwards the app, its permission selections and the one mode chosen for all of them, in the
     * order the view model's method takes them, with no filtering.
     */
    override fun invoke(app: InstalledApp, selections: List<PermissionBatchSelection>, mode: AppOpMode) {
        viewModel.requestPermissionBatch(app, selections, mode)
    }
}
