package dev.gallanix.appopsnext.monitor

/** Which accesses a watch point records, or the log shows. */
enum class MonitorOutcomes {
    ALL,
    REFUSED,
    ALLOWED;

    fun reports(allowed: Boolean): Boolean = when (this) {
        ALL -> true
        REFUSED -> !allowed
        ALLOWED -> allowed
    }
}
