/*
 * A no-argument callback around a PermissionBrowserViewModel, where every invocation forwards
 * straight to its refresh.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

internal class RefreshPermissionBrowserReference(
    private val viewModel: PermissionBrowserViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
