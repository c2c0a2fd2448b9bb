package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.presentation.batch.PermissionBatchSelection
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3, and the JVM signature lists InstalledApp, List and AppOpMode in that order. Invoke
 * forwards app, selections and mode unchanged and in that order.
 */
private class RequestPermissionBatchRef(
    viewModel: BatchOperationsViewModel,
) : FunctionReferenceImpl(3, viewModel, BatchOperationsViewModel::class.java, "requestPermissionBatch", "requestPermissionBatch(Ldev/gallanix/appopsnext/apps/model/InstalledApp;Ljava/util/List;Ldev/gallanix/appopsnext/appops/command/AppOpMode;)V", 0), Function3<InstalledApp, List<PermissionBatchSelection>, AppOpMode, Unit> {
    override fun invoke(app: InstalledApp, selections: List<PermissionBatchSelection>, mode: AppOpMode) {
        (this.receiver as BatchOperationsViewModel).requestPermissionBatch(app, selections, mode)
    }
}
