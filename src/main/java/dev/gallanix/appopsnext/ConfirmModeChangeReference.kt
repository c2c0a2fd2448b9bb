/*
 * Adapts an AppDetailViewModel into a (Boolean) -> Unit value, and each call passes its flag
 * unchanged to confirmModeChange.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class ConfirmModeChangeReference(private val viewModel: AppDetailViewModel) : (Boolean) -> Unit {
    override fun invoke(guardRequested: Boolean) = viewModel.confirmModeChange(guardRequested)
}
