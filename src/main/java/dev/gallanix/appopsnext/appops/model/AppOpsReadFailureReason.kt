package dev.gallanix.appopsnext.appops.model

enum class AppOpsReadFailureReason {
    /** No privileged backend is connected. */
    BACKEND_UNAVAILABLE,
    /** The backend went away during the read. */
    DISCONNECTED,
    /** Non-zero exit code or output that could not be parsed. */
    COMMAND_FAILED,
    COMMAND_TIMED_OUT,
}
