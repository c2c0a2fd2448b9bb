package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: the String and then the target list go to requestOperationBatch in order, matching the
 * declared signature.
 */
private class RequestOperationBatchRef(
    viewModel: BatchOperationsViewModel,
) : FunctionReferenceImpl(2, viewModel, BatchOperationsViewModel::class.java, "requestOperationBatch", "requestOperationBatch(Ljava/lang/String;Ljava/util/List;)V", 0), Function2<String, List<BatchOperationTarget>, Unit> {
    override fun invoke(p1: String, p2: List<BatchOperationTarget>) {
        (this.receiver as BatchOperationsViewModel).requestOperationBatch(p1, p2)
    }
}
