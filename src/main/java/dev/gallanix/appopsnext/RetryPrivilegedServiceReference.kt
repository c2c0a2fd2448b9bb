/*
 * A no-argument callback around a DiagnosticsViewModel, where every invocation forwards straight
 * to retryPrivilegedService.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsViewModel

internal class RetryPrivilegedServiceReference(
    private val viewModel: DiagnosticsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryPrivilegedService()
}
