/*
 * Adapts PermissionBrowserViewModel.dismissDenyNotice into a one-Boolean function value, and
 * invoke forwards the dontShowAgain flag as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

internal class DismissDenyNoticeRef(
    private val viewModel: PermissionBrowserViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(dontShowAgain: Boolean) {
        viewModel.dismissDenyNotice(dontShowAgain)
    }
}
