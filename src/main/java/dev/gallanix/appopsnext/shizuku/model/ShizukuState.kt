package dev.gallanix.appopsnext.shizuku.model

sealed interface ShizukuState {
    data object Checking : ShizukuState
    data object NotInstalled : ShizukuState
    data object NotRunning : ShizukuState
    /** A Shizuku server older than version 11. */
    data object Unsupported : ShizukuState
    data object PermissionRequired : ShizukuState
    /** Denied, and Shizuku will not ask again. */
    data object PermissionDenied : ShizukuState
    data object Ready : ShizukuState

    data class Failure(
        val reason: Reason,
        val message: String? = null,
    ) : ShizukuState {
        enum class Reason {
            READ_FAILED,
            PERMISSION_REQUEST_FAILED,
        }
    }
}
