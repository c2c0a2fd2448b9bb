/*
 * Maps binder op records to the app's domain models, translating numeric modes into shell mode
 * names through a single table. packageSnapshot turns each record into an entry via entry, which
 * formats timing text through details and elapsed. mode looks up one op's mode, and opStates
 * groups one op's modes by uid and by uid and package for a single user. All functions are
 * stateless and read only the constant tables.
 */
package dev.gallanix.appopsnext.appops.binder

import android.app.AppOpsManager
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot
import dev.gallanix.appopsnext.appops.parser.OpStates

/**
 * Pure mapping from the neutral raw binder types ([RawPackageOps] etc.)
 * to the app's domain models.
 */
object StructuredOpsMapper {

    // AppOpsManager MODE_* values.
    private val MODE_NAMES = mapOf(
        AppOpsManager.MODE_ALLOWED to AppOpMode.ALLOW.shellValue,
        AppOpsManager.MODE_IGNORED to AppOpMode.IGNORE.shellValue,
        AppOpsManager.MODE_ERRORED to AppOpMode.DENY.shellValue,
        AppOpsManager.MODE_DEFAULT to AppOpMode.DEFAULT.shellValue,
        AppOpsManager.MODE_FOREGROUND to AppOpMode.FOREGROUND.shellValue,
    )

    fun modeName(mode: Int): String? = MODE_NAMES[mode]

    /**
     * Merges the uid-wide records and the records of [packageName] from
     * [packageOps] into one snapshot. Returns null when any mode is
     * unmappable or an op name is unknown: no partial snapshot is built.
     */
    fun packageSnapshot(
        packageName: String,
        uidOps: List<RawPackageOps>,
        packageOps: List<RawPackageOps>,
        nameOf: (Int) -> String?,
        nowMillis: Long,
    ): PackageOpsSnapshot? {
        // Because map is inline, this return null leaves packageSnapshot itself, so the first
        // unnamed or unmapped op discards the whole snapshot. Uid-wide entries come before package
        // entries in the result.
        val uidEntries = uidOps.flatMap { it.ops }.map { raw ->
            entry(raw, nameOf, uidMode = true, nowMillis) ?: return null
        }
        // Only records whose name equals packageName are kept, so records with a null name are
        // dropped here.
        val packageEntries = packageOps
            .filter { it.packageName == packageName }
            .flatMap { it.ops }
            .map { entry(it, nameOf, uidMode = false, nowMillis) ?: return null }
        return PackageOpsSnapshot(
            packageName,
            uidEntries + packageEntries,
            "",
        )
    }

    fun mode(records: List<RawPackageOps>, code: Int): AppOpMode? {
        // The first record in list order that has the code wins. A code found in no record counts
        // as DEFAULT.
        val entry = records.asSequence().flatMap { it.ops.asSequence() }
            .firstOrNull { it.code == code }
            ?: return AppOpMode.DEFAULT
        // A matched op whose mode is not in MODE_NAMES yields null, unlike an absent op.
        return MODE_NAMES[entry.mode]?.let { AppOpMode.fromShellValue(it) }
    }

    /**
     * Builds one op's per-uid/per-package state for [userId].
     * Returns null on an unmappable mode.
     */
    fun opStates(
        code: Int,
        userId: Int,
        packages: List<RawPackageOps>,
        uidRecords: List<RawPackageOps>,
    ): OpStates? {
        val byUid = LinkedHashMap<Int, String>()
        // The user is uid / PER_USER_RANGE, so uid 1010123 belongs to user 10. Other users'
        // records and records without this code are skipped.
        uidRecords.forEach { record ->
            if (record.uid / PER_USER_RANGE != userId) return@forEach
            val rawMode = record.ops.firstOrNull { it.code == code } ?: return@forEach
            // This return null aborts opStates entirely. A repeated uid overwrites the earlier
            // mode.
            byUid[record.uid] = MODE_NAMES[rawMode.mode] ?: return null
        }
        val byPackage = LinkedHashMap<Pair<Int, String>, String>()
        packages.forEach { record ->
            val packageName = record.packageName ?: return@forEach
            if (record.uid / PER_USER_RANGE != userId) return@forEach
            val rawMode = record.ops.firstOrNull { it.code == code } ?: return@forEach
            // Keys are uid and package pairs, so one package name under two uids gives two
            // entries. A repeated pair keeps the last mode.
            byPackage[record.uid to packageName] = MODE_NAMES[rawMode.mode] ?: return null
        }
        return OpStates(byUid, byPackage)
    }

    private fun entry(
        raw: RawOpEntry,
        nameOf: (Int) -> String?,
        uidMode: Boolean,
        nowMillis: Long,
    ): AppOpEntry? {
        // Both null checks propagate to the callers in packageSnapshot, which then return null.
        val name = nameOf(raw.code) ?: return null
        val mode = MODE_NAMES[raw.mode] ?: return null
        return AppOpEntry(
            name,
            mode,
            // Uid-wide records carry no per-package details.
            if (uidMode) null else details(raw, nowMillis),
            uidMode,
        )
    }

    private const val PER_USER_RANGE = 100_000

    /**
     * Units run from largest to smallest so that each remainder feeds the next smaller unit.
     */
    private val ELAPSED_UNITS = listOf(
        "d" to 86_400_000L,
        "h" to 3_600_000L,
        "m" to 60_000L,
        "s" to 1_000L,
        "ms" to 1L,
    )

    fun details(raw: RawOpEntry, nowMillis: Long): String? {
        val parts = buildList {
            // Times of zero or below, including the -1 default, are omitted as unknown.
            if (raw.lastAccessTime > 0) {
                // With now 10_000 and lastAccessTime 8_500, this adds "time=+1s500ms ago".
                add("time=${elapsed(nowMillis - raw.lastAccessTime)} ago")
            }
            if (raw.lastRejectTime > 0) {
                add("rejectTime=${elapsed(nowMillis - raw.lastRejectTime)} ago")
            }
            if (raw.lastDuration > 0) {
                // The duration is already a length, so it is not subtracted from nowMillis.
                add("duration=${elapsed(raw.lastDuration)}")
            }
        }
        // Returns null rather than an empty string when no timing is known.
        return parts.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    /** 90061s → "+1d1h1m1s": every non-zero unit down to ms. */
    fun elapsed(millis: Long): String {
        // A negative span is clamped, so it prints "+0ms".
        var remaining = millis.coerceAtLeast(0)
        val text = buildString {
            for ((unit, size) in ELAPSED_UNITS) {
                val value = remaining / size
                // Zero-valued units are skipped, so 3_600_005 gives "1h5ms".
                if (value > 0) append(value).append(unit)
                remaining %= size
            }
        }
        return "+${text.ifEmpty { "0ms" }}"
    }
}
