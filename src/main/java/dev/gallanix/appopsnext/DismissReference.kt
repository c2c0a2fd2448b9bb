/*
 * Wraps a PermissionBrowserViewModel as a no-argument function value, and every call of it runs
 * dismiss.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

/** See [SetPermissionOrderReference]. */
internal class DismissReference(private val viewModel: PermissionBrowserViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismiss()
}
