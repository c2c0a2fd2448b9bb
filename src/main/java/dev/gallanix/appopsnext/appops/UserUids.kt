package dev.gallanix.appopsnext.appops

/** Android's per-user uid range; the app id is the remainder within it. */
object UserUids {
    const val PER_USER_RANGE = 100_000

    fun userIdOf(uid: Int): Int = uid / PER_USER_RANGE

    fun appIdOf(uid: Int): Int = uid % PER_USER_RANGE

    /**
     * For example, uid 10123 with userId 10 gives 1_010_123, and any earlier user part is dropped.
     */
    fun forUser(userId: Int, uid: Int): Int {
        if (userId < 0) throw IllegalArgumentException("Invalid Android user")
        return userId * PER_USER_RANGE + appIdOf(uid)
    }
}
