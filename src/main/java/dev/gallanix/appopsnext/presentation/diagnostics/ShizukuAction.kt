package dev.gallanix.appopsnext.presentation.diagnostics

import dev.gallanix.appopsnext.shizuku.model.ShizukuState

/** What the Shizuku status row's button does. */
internal enum class ShizukuAction {
    REQUEST_PERMISSION,
    REQUEST_AGAIN,
    CHECK_AGAIN,
}

/** The action [state] offers, or null while Shizuku is checking, ready, missing or too old. */
internal fun shizukuAction(state: ShizukuState): ShizukuAction? = when (state) {
    ShizukuState.PermissionRequired -> ShizukuAction.REQUEST_PERMISSION
    ShizukuState.PermissionDenied -> ShizukuAction.REQUEST_AGAIN
    ShizukuState.NotRunning -> ShizukuAction.CHECK_AGAIN
    is ShizukuState.Failure -> when (state.reason) {
        ShizukuState.Failure.Reason.READ_FAILED -> ShizukuAction.CHECK_AGAIN
        ShizukuState.Failure.Reason.PERMISSION_REQUEST_FAILED -> ShizukuAction.REQUEST_AGAIN
    }
    ShizukuState.Checking,
    ShizukuState.NotInstalled,
    ShizukuState.Unsupported,
    ShizukuState.Ready -> null
}
