package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same shape as the deny-notice reference, but bound to dismissFlagNotice with one Boolean
 * argument.
 */
private class DismissFlagNoticeRef(
    viewModel: PermissionBrowserViewModel,
) : FunctionReferenceImpl(1, viewModel, PermissionBrowserViewModel::class.java, "dismissFlagNotice", "dismissFlagNotice(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as PermissionBrowserViewModel).dismissFlagNotice(p1)
    }
}
