/*
 * Adapts PermissionBrowserViewModel.requestForeground into a no-argument function value that
 * forwards each invoke call.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

internal class RequestForegroundRef(
    private val viewModel: PermissionBrowserViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.requestForeground()
    }
}
