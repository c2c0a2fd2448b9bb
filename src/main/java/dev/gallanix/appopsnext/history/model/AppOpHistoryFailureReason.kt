package dev.gallanix.appopsnext.history.model

/**
 * Why the history of one operation could not be read.
 */
enum class AppOpHistoryFailureReason {
    BACKEND_UNAVAILABLE,
    COMMAND_FAILED,
    TIMED_OUT,
}
