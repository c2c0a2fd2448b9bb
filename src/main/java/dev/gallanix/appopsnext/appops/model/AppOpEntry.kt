package dev.gallanix.appopsnext.appops.model

/**
 * One op line of a package's op list. [mode] is the shell word; [details] the usage text
 * ("time=+5m3s ago; duration=+1s"), null when none.
 */
data class AppOpEntry(
    val name: String,
    val mode: String,
    val details: String?,
    val uidMode: Boolean,
) {
    val scope: AppOpScope
        get() = if (uidMode) AppOpScope.UID else AppOpScope.PACKAGE
}
