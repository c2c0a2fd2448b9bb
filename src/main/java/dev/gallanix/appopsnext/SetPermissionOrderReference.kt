package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.history.HistoryViewModel

/**
 * Function-typed callback that forwards its arguments to a single view model method.
 */
internal class SetPermissionOrderReference(private val viewModel: HistoryViewModel) : (List<String>) -> Unit {
    /**
     * Passes the list through unchanged; each call goes straight to setPermissionOrder.
     */
    override fun invoke(order: List<String>) = viewModel.setPermissionOrder(order)
}
