/*
 * A Boolean callback that forwards the visibility flag unchanged to HistoryViewModel.setVisible
 * every time it runs.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.history.HistoryViewModel

internal class SetHistoryVisibleReference(
    private val viewModel: HistoryViewModel,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) = viewModel.setVisible(visible)
}
