/*
 * A no-argument callback around an ExperimentalViewModel, where every invocation forwards straight
 * to suppressAllOperationsWarning.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SuppressAllOperationsWarningReference(
    private val viewModel: ExperimentalViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.suppressAllOperationsWarning()
}
