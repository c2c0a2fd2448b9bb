/*
 * Wraps an AppDetailViewModel as a no-argument function value, and every call of it runs
 * dismissModeChange.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class DismissModeChangeReference(private val viewModel: AppDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissModeChange()
}
