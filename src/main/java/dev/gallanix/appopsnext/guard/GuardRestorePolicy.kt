package dev.gallanix.appopsnext.guard

/**
 * Flap protection for restores: at most [MAX_ATTEMPTS] restores are allowed within a rolling
 * [WINDOW_MILLIS].
 */
object GuardRestorePolicy {
    const val MAX_ATTEMPTS = 3

    /** The window [MAX_ATTEMPTS] counts over: a rolling day. */
    const val WINDOW_MILLIS = 24 * 60 * 60 * 1000L

    /** Timestamps still inside the window — the ones the cap counts. */
    fun recent(times: List<Long>, now: Long): List<Long> =
        times.filter { now - it in 0 until WINDOW_MILLIS }

    /**
     * Future timestamps fall outside the range and never count. Example: restores 1h, 2h, 23h ago
     * refuse a fourth; an hour later only two remain.
     */
    fun allows(times: List<Long>, now: Long): Boolean = recent(times, now).size < MAX_ATTEMPTS
}
