/*
 * Turns package list output into package name and uid pairs, skipping lines that don't match, and
 * keeping only the first entry for each package name.
 */
package dev.gallanix.appopsnext.apps

import dev.gallanix.appopsnext.apps.model.UserPackage

/**
 * Parses package list lines that carry a uid, for example:
 *   package:com.android.chrome uid:10456
 */
object UserPackageListParser {
    /**
     * Anchored at both ends after trimming, so a line with any extra field after the uid is
     * skipped.
     */
    private val packageLine = Regex("""^package:(\S+)\s+uid:(\d+)\s*$""")

    fun parse(output: String): List<UserPackage> =
        output.lineSequence()
            .mapNotNull { line ->
                val match = packageLine.find(line.trim()) ?: return@mapNotNull null
                val (packageName, uid) = match.destructured
                // A uid too large for Int drops the line.
                UserPackage(
                    packageName = packageName,
                    uid = uid.toIntOrNull() ?: return@mapNotNull null,
                )
            }
            .distinctBy { it.packageName }
            .toList()
}
