package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.binder.DeviceOp
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot
import dev.gallanix.appopsnext.appops.parser.OpStates
import java.util.Locale

object AppOpsReadComparison {
    fun samePackageOps(text: PackageOpsSnapshot, binder: PackageOpsSnapshot): Boolean =
        keys(text) == keys(binder)

    /**
     * Only the listed apps are checked; an empty list yields true.
     */
    fun sameEffectiveStates(text: OpStates, binder: OpStates, apps: List<Pair<Int, String>>): Boolean =
        apps.all { (uid, pkg) -> text.effective(uid, pkg) == binder.effective(uid, pkg) }

    /** The ops kept from a device table, and the dropped codes tagged with the reason. */
    data class UsableOpTable(
        val ops: List<DeviceOp>,
        val dropped: List<String>,
    )

    /**
     * Keeps the device ops whose public name starts with `android:` and, among
     * ops sharing one shell name, at most the first whose public name matches
     * the built-in name for its code. Returns null when fewer than half as many
     * ops as the built-in table remain.
     */
    fun usableOpTable(device: List<DeviceOp>, builtIn: Map<Int, String>): UsableOpTable? {
        val dropped = mutableListOf<String>()
        val real = device.filter { op ->
            val kept = op.publicName.startsWith("android:")
            if (!kept) dropped += "${op.code}:name"
            kept
        }
        val collapsed = mutableListOf<DeviceOp>()
        for (group in real.groupBy { it.shellName }.values) {
            if (group.size == 1) collapsed += group
            else {
                // Only the first name-matching op survives; if none matches, the whole group is
                // dropped as repeats.
                val favored = group.filter { builtIn[it.code] == it.publicName }.take(1)
                for (op in group) if (op !in favored) dropped += "${op.code}:repeat"
                collapsed += favored
            }
        }
        /**
         * Halving truncates, so a 101-entry built-in table needs at least 50 kept ops.
         */
        val ops = collapsed.sortedBy { it.code }
        return UsableOpTable(ops, dropped.sorted())
            .takeIf { ops.size >= builtIn.size / 2 }
    }

    /**
     * The built-in codes whose name the device table does not match, either
     * because the code is missing on the device or named differently; sorted.
     */
    fun opTableDifferences(device: List<DeviceOp>, builtIn: Map<Int, String>): List<Int> {
        val byCode = device.associateBy { it.code }
        // A code absent on the device gives null, which never equals a name.
        return builtIn.filter { (code, name) -> byCode[code]?.publicName != name }.keys.sorted()
    }

    /**
     * Uppercasing with Locale.ROOT ignores case whatever the device locale; counting makes a
     * multiset, so order is ignored but duplicates matter.
     */
    private fun keys(snapshot: PackageOpsSnapshot): Map<Triple<String, String, AppOpScope>, Int> =
        snapshot.entries
            .map { Triple(it.name.uppercase(Locale.ROOT), it.mode, it.scope) }
            .groupingBy { it }
            .eachCount()
}
