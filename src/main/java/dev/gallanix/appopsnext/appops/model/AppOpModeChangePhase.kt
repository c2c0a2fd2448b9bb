package dev.gallanix.appopsnext.appops.model

/** The step of a mode change that failed. Persisted by name. */
enum class AppOpModeChangePhase {
    READ_ORIGINAL,
    CHECK_ORIGINAL,
    APPLY_REQUESTED,
    VERIFY_REQUESTED,
    RESTORE_ORIGINAL,
    VERIFY_RESTORED,
}
