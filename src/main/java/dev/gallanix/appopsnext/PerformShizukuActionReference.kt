/*
 * A no-argument callback around a DiagnosticsViewModel, where every invocation forwards straight
 * to performShizukuAction.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsViewModel

internal class PerformShizukuActionReference(
    private val viewModel: DiagnosticsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.performShizukuAction()
}
