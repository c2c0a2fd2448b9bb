package dev.gallanix.appopsnext.shizuku.model

sealed interface PrivilegedServiceState {
    /** Nothing bound, e.g. while Shizuku is unavailable or not granted. */
    data object Disconnected : PrivilegedServiceState

    data class Connecting(val backendType: PrivilegedBackendType) : PrivilegedServiceState

    data class Connected(val info: PrivilegedServiceInfo) : PrivilegedServiceState

    data class Failure(
        val reason: Reason,
        val message: String? = null,
    ) : PrivilegedServiceState {
        enum class Reason {
            BIND_FAILED,
            BIND_TIMEOUT,
            EMPTY_BINDER,
            INITIALIZATION_FAILED,
            /** The native daemon failed and the user service fallback failed too. */
            FALLBACK_FAILED,
        }
    }
}
