/*
 * Turns command output into users, one per matching line, keeping the first line for each id and
 * sorting by id.
 */
package dev.gallanix.appopsnext.apps

import dev.gallanix.appopsnext.apps.model.AndroidUser

/**
 * Parses `UserInfo{id:name:flags}` lines into users; the flags field is read as hex.
 */
object UserListParser {
    /**
     * The greedy name group ends at the last colon before the hex flags, so for
     * UserInfo{10:Work:30} the id is 10, the name is Work and the flags are 0x30, that is 48.
     */
    private val userLine = Regex("""UserInfo\{(\d+):(.*):([0-9a-fA-F]+)\}""")

    fun parse(output: String): List<AndroidUser> =
        output.lineSequence()
            .mapNotNull { line ->
                val match = userLine.find(line) ?: return@mapNotNull null
                val (id, name, flagHex) = match.destructured
                // An id too large for Int drops the line, while bad flags become 0.
                AndroidUser(
                    id = id.toIntOrNull() ?: return@mapNotNull null,
                    name = name,
                    flags = flagHex.toIntOrNull(16) ?: 0,
                )
            }
            .distinctBy { it.id }
            .sortedBy { it.id }
            .toList()
}
