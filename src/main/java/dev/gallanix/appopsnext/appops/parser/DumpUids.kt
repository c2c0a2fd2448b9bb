/*
 * Turns a uid printed in a dump back into a number: plain digits are taken as they are, and the
 * letter form gives the user id times PER_USER_RANGE plus an app id whose base depends on the
 * letter.
 */
package dev.gallanix.appopsnext.appops.parser

/** Reads uids as dumps print them (UserHandle.formatUid): "1000", "u0a123", "u10s1000", "u0i5". */
internal object DumpUids {
    private const val PER_USER_RANGE = 100_000
    private const val FIRST_APPLICATION_UID = 10_000
    private const val FIRST_ISOLATED_UID = 99_000
    private const val FIRST_APP_ZYGOTE_ISOLATED_UID = 90_000
    private val formatted = Regex("""^u(\d+)(ai|a|i|s)(\d+)$""")

    fun parse(text: String): Int? {
        text.toIntOrNull()?.let { return it }
        val match = formatted.matchEntire(text) ?: return null
        val user = match.groupValues[1].toIntOrNull() ?: return null
        val number = match.groupValues[3].toIntOrNull() ?: return null
        val appId = when (match.groupValues[2]) {
            "a" -> FIRST_APPLICATION_UID + number
            "i" -> FIRST_ISOLATED_UID + number
            "ai" -> FIRST_APP_ZYGOTE_ISOLATED_UID + number
            else -> number
        }
        // Example: "u0a123" gives 10123, "u0i5" gives 99005, and "u10s1000" gives 10*100000+1000 =
        // 1001000.
        return user * PER_USER_RANGE + appId
    }
}
