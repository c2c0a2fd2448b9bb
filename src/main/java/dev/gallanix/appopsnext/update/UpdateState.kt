package dev.gallanix.appopsnext.update

/** Result of the latest update check, shown by the version row. */
sealed interface UpdateState {
    /** No check has run yet. */
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data object Failed : UpdateState
    data class Available(val versionName: String, val releaseUrl: String) : UpdateState
}
