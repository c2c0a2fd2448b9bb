/*
 * A Boolean callback that forwards each flag it receives unchanged to
 * ExperimentalViewModel.setShowAllOperations.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetShowAllOperationsReference(
    private val viewModel: ExperimentalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) = viewModel.setShowAllOperations(show)
}
