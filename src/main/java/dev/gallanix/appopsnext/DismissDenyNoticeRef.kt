package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the Boolean unchanged to dismissDenyNotice; "(Z)V" describes one Boolean parameter and
 * no result.
 */
private class DismissDenyNoticeRef(
    viewModel: PermissionBrowserViewModel,
) : FunctionReferenceImpl(1, viewModel, PermissionBrowserViewModel::class.java, "dismissDenyNotice", "dismissDenyNotice(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as PermissionBrowserViewModel).dismissDenyNotice(p1)
    }
}
