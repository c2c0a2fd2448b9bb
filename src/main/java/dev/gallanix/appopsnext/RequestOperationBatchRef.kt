/*
 * Adapts BatchOperationsViewModel.requestOperationBatch into a two-argument function value. It
 * passes the batch title and the list of operation targets through unchanged, keeping their order.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel

internal class RequestOperationBatchRef(
    private val viewModel: BatchOperationsViewModel,
) : Function2<String, List<BatchOperationTarget>, Unit> {
    override fun invoke(title: String, targets: List<BatchOperationTarget>) {
        viewModel.requestOperationBatch(title, targets)
    }
}
