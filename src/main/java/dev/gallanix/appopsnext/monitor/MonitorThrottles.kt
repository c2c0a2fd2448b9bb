/*
 * Bounds a throttle interval in seconds: 1 to 86400 inclusive, default 60.
 */
package dev.gallanix.appopsnext.monitor

object MonitorThrottles {
    const val MIN_SECONDS = 1
    const val MAX_SECONDS = 24 * 60 * 60 // 24 hours

    const val DEFAULT_SECONDS = 60

    fun isValid(seconds: Int) = seconds in MIN_SECONDS..MAX_SECONDS
}
