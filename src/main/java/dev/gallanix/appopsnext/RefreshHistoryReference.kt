/*
 * A no-argument callback around a HistoryViewModel, where every invocation forwards straight to
 * its refresh.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.history.HistoryViewModel

internal class RefreshHistoryReference(
    private val viewModel: HistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
