package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.guard.GuardRule

/** A decoded Guard section. */
data class GuardBackup(
    /** Null = the section carried no readable mode. */
    val mode: GuardMode?,
    val rules: List<GuardRule>,
)
