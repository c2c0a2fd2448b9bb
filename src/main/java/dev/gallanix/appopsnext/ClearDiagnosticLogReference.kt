/*
 * A no-argument callback around a DiagnosticsViewModel, where every invocation forwards straight
 * to clearDiagnosticLog.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsViewModel

internal class ClearDiagnosticLogReference(
    private val viewModel: DiagnosticsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearDiagnosticLog()
}
