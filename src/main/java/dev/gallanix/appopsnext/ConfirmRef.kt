package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the Boolean to confirm on the captured BatchOperationsViewModel; arity 1 matches
 * Function1.
 */
private class ConfirmRef(
    viewModel: BatchOperationsViewModel,
) : FunctionReferenceImpl(1, viewModel, BatchOperationsViewModel::class.java, "confirm", "confirm(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as BatchOperationsViewModel).confirm(p1)
    }
}
