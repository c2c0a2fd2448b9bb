/*
 * Extracts per-package install and update times from a text dump of package sections. parse reads
 * the lines once, tracking the current package and whether it sits in the requested user's block.
 * compact keeps only the lines parse acts on, so parsing its output gives the same map.
 */
package dev.gallanix.appopsnext.apps

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object PackageTimesParser {
    private const val FIRST_INSTALL = "firstInstallTime="
    private const val LAST_UPDATE = "lastUpdateTime="

    private val packageLine = Regex("""^\s*Package \[([^\]]+)\]""")
    private val userLine = Regex("""^\s*User (\d+):""")
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Every package header seen yields an entry, with nulls where no time is found, and the map
     * keeps first-seen order.
     */
    fun parse(dump: String, userId: Int, zone: ZoneId = ZoneId.systemDefault()): Map<String, PackageTimes> {
        val result = LinkedHashMap<String, PackageTimes>()

        var currentPackage: String? = null
        var insideTargetUser = false

        dump.lineSequence().forEach { line ->
            val packageMatch = packageLine.find(line)
            if (packageMatch != null) {
                val packageName = packageMatch.groupValues[1]
                // A repeated section for an already seen package is skipped
                currentPackage = if (packageName in result) null else packageName
                insideTargetUser = false
                currentPackage?.let { result[it] = PackageTimes(null, null) }
                return@forEach
            }

            // Lines before any header, or inside a skipped repeat section, are ignored.
            val packageName = currentPackage ?: return@forEach
            val trimmed = line.trim()
            val userMatch = userLine.find(line)
            when {
                // Update time is read regardless of user block, so the last such line in a section
                // wins.
                trimmed.startsWith(LAST_UPDATE) -> result[packageName] = result.getValue(packageName).copy(
                    lastUpdateTimeMillis = trimmed.removePrefix(LAST_UPDATE).toMillis(zone),
                )
                userMatch != null -> insideTargetUser = userMatch.groupValues[1].toIntOrNull() == userId
                // Clearing the flag keeps only the first install line after a matching User
                // header.
                insideTargetUser && trimmed.startsWith(FIRST_INSTALL) -> {
                    result[packageName] = result.getValue(packageName).copy(
                        firstInstallTimeMillis = trimmed.removePrefix(FIRST_INSTALL).toMillis(zone),
                    )
                    insideTargetUser = false
                }
            }
        }

        return result
    }

    fun compact(dump: String): String = dump.lineSequence()
        .filter {
            val trimmed = it.trim()
            packageLine.containsMatchIn(it) ||
                trimmed.startsWith(LAST_UPDATE) ||
                trimmed.startsWith(FIRST_INSTALL) ||
                userLine.containsMatchIn(it)
        }
        .map { line -> userLine.find(line)?.let { "    User ${it.groupValues[1]}:" } ?: line }
        .joinToString("\n")

    /**
     * Unparsable text, or a time at or before the epoch (1970-01-01 00:00:00 in UTC gives 0),
     * yields null.
     */
    private fun String.toMillis(zone: ZoneId): Long? = runCatching {
        LocalDateTime.parse(trim(), format)
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
    }.getOrNull()?.takeIf { it > 0 }
}
