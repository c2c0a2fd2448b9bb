package dev.gallanix.appopsnext.appops.parser

/**
 * Parses `dumpsys appops --op OP` into the op's uid-wide and per-package modes for one user:
 * ```
 *   Uid u0a123:
 *     state=cch
 *       CAMERA: mode=ignore
 *     Package com.example.app:
 *       CAMERA (allow):
 * ```
 */
object OpStatesParser {
    private val uidLine = Regex("""^ {2}Uid (\S+):\s*$""")
    private val packageLine = Regex("""^ {4}Package (\S+):\s*$""")

    /** Null when the text is no AppOps dump. */
    fun parse(output: String, operationName: String, userId: Int): OpStates? {
        val lines = output.lines()
        if (lines.none(AppOpsDump::isHeader)) return null
        val uidMode = Regex("""^${Regex.escape(operationName)}: mode=(\S+)$""")
        val packageMode = Regex("""^${Regex.escape(operationName)} \(([^\s/)]+)""")
        val uidModes = LinkedHashMap<Int, String>()
        val packageModes = LinkedHashMap<Pair<Int, String>, String>()
        var uid: Int? = null
        var packageName: String? = null
        for (line in lines) {
            val uidMatch = uidLine.matchEntire(line)
            if (uidMatch != null) {
                uid = DumpUids.parse(uidMatch.groupValues[1])?.takeIf { it / PER_USER_RANGE == userId }
                packageName = null
                continue
            }
            // Any other line at the uid lines' depth or shallower ends the uid section.
            if (line.isNotBlank() && line.length - line.trimStart().length <= 2) {
                uid = null
                continue
            }
            val packageMatch = packageLine.matchEntire(line)
            if (packageMatch != null) {
                packageName = packageMatch.groupValues[1]
                continue
            }
            val owner = uid ?: continue
            val text = line.trim()
            val pkg = packageName
            if (pkg == null) {
                uidMode.matchEntire(text)?.let { uidModes[owner] = it.groupValues[1] }
            } else {
                packageMode.find(text)?.let { packageModes[owner to pkg] = it.groupValues[1] }
            }
        }
        return OpStates(uidModes, packageModes)
    }

    private const val PER_USER_RANGE = 100_000
}
