/*
 * Adapts an AppDetailViewModel into a (Boolean) -> Unit value that hands the dontShowAgain flag
 * unchanged to dismissDenyFallbackNotice.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class DismissDenyFallbackNoticeReference(private val viewModel: AppDetailViewModel) : (Boolean) -> Unit {
    override fun invoke(dontShowAgain: Boolean) = viewModel.dismissDenyFallbackNotice(dontShowAgain)
}
