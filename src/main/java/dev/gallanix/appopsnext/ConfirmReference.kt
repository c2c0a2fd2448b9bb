/*
 * Adapts a PermissionBrowserViewModel into a (Boolean) -> Unit value, and each call passes its
 * flag unchanged to confirm.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

/** See [SetPermissionOrderReference]. */
internal class ConfirmReference(private val viewModel: PermissionBrowserViewModel) : (Boolean) -> Unit {
    override fun invoke(guardRequested: Boolean) = viewModel.confirm(guardRequested)
}
