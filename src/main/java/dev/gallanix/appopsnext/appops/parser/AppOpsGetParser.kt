package dev.gallanix.appopsnext.appops.parser

import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot

/**
 * Parses `cmd appops get` output:
 * ```
 * Uid mode: CAMERA: ignore
 * RECORD_AUDIO: allow; time=+2h1m0s12ms ago; duration=+3s0ms
 * ```
 * or "No operations." (plus "Default mode: allow" when one op was asked for).
 *
 * The platform prints "Uid mode: " only before the first uid-wide entry; the uid-wide entries
 * that follow look like package lines. [parse] therefore takes how many uid-wide entries there
 * are, counted from the prefixed line.
 */
object AppOpsGetParser {
    private const val UID_PREFIX = "Uid mode: "
    private val entryLine = Regex("""^([A-Z][A-Z0-9_]*): ([^\s;]+)((?:;| \().*)?$""")

    fun hasUidEntries(output: String): Boolean = output.lineSequence().any { it.trim().startsWith(UID_PREFIX) }

    /** The entries of one output; null when a line is neither an entry nor a known note. */
    fun parse(packageName: String, output: String, uidEntryCount: Int = 1): PackageOpsSnapshot? {
        val entries = mutableListOf<AppOpEntry>()
        var uidLeft = 0
        for (line in output.lineSequence()) {
            var text = line.trim()
            if (text.isEmpty() || text == "No operations." || text.startsWith("Default mode:")) continue
            if (text.startsWith(UID_PREFIX)) {
                text = text.removePrefix(UID_PREFIX)
                uidLeft = uidEntryCount.coerceAtLeast(1)
            }
            val match = entryLine.matchEntire(text) ?: return null
            val (name, mode, rest) = match.destructured
            val details = rest.trim().removePrefix(";").trim().ifEmpty { null }
            entries += AppOpEntry(name, mode, details, uidMode = uidLeft > 0)
            if (uidLeft > 0) uidLeft--
        }
        return PackageOpsSnapshot(packageName, entries, output)
    }
}
