/*
 * A no-argument callback around an ExperimentalViewModel, where every invocation forwards straight
 * to enableUnconfirmedMonitor.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class EnableUnconfirmedMonitorReference(
    private val viewModel: ExperimentalViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.enableUnconfirmedMonitor()
}
