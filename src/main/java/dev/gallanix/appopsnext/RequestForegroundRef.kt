package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments, so the arity is 0 and the signature is "()V".
 */
private class RequestForegroundRef(
    viewModel: PermissionBrowserViewModel,
) : FunctionReferenceImpl(0, viewModel, PermissionBrowserViewModel::class.java, "requestForeground", "requestForeground()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as PermissionBrowserViewModel).requestForeground()
    }
}
