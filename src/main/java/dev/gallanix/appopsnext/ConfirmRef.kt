/*
 * Adapts BatchOperationsViewModel.confirm into a function taking one Boolean, passing the guard
 * flag through as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel

internal class ConfirmRef(
    private val viewModel: BatchOperationsViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(guard: Boolean) {
        viewModel.confirm(guard)
    }
}
