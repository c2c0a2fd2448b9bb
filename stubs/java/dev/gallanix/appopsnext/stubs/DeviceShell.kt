// Stand-in for the device's shell commands (test class path only): answers `cmd appops`,
// `dumpsys appops`, `dumpsys package` and `pm` from the DeviceState file named by the
// APPOPS_DEVICE_STATE environment variable, printing the platform's text formats. Started by the
// scripts in stubs/device/bin.
package dev.gallanix.appopsnext.stubs

import java.io.File
import java.time.format.DateTimeFormatter
import kotlin.system.exitProcess

object DeviceShell {
    /** Thrown for a bad command: the message goes to stderr and the exit code is 255. */
    class CommandError(message: String) : Exception(message)

    @JvmStatic
    fun main(args: Array<String>) {
        val file = File(System.getenv("APPOPS_DEVICE_STATE") ?: error("APPOPS_DEVICE_STATE is not set"))
        val code = try {
            print(run(file, args.toList(), System.currentTimeMillis()))
            0
        } catch (e: CommandError) {
            System.err.println("Error: ${e.message}")
            255
        }
        System.out.flush()
        exitProcess(code)
    }

    /** Runs one command on the state in [file]; returns what it prints. */
    fun run(file: File, args: List<String>, nowMillis: Long): String = DeviceState.update(file) { state ->
        val out = StringBuilder()
        val changed = when (args.take(2)) {
            listOf("cmd", "appops") -> appops(state, args.drop(2), nowMillis, out)
            listOf("dumpsys", "appops") -> false.also { dumpAppOps(state, args.drop(2), nowMillis, out) }
            listOf("dumpsys", "package") -> false.also { dumpPackages(state, args.drop(2), out) }
            else -> if (args.firstOrNull() == "pm") pm(state, args.drop(1), out) else throw CommandError("Unknown command $args")
        }
        out.toString() to changed
    }

    private class Target(val userId: Int, val packageName: String?, val uid: Int, val forUid: Boolean, val rest: List<String>)

    /** `[--user U] [--uid] <package|uid> ...` as `cmd appops` reads it. */
    private fun target(state: DeviceState, args: List<String>): Target {
        var userId = 0
        var forUid = false
        var i = 0
        while (i < args.size && args[i].startsWith("--")) {
            when (args[i]) {
                "--user" -> userId = args[++i].toInt()
                "--uid" -> forUid = true
                else -> throw CommandError("Unknown option: ${args[i]}")
            }
            i++
        }
        val name = args.getOrNull(i) ?: throw CommandError("No package or uid specified")
        name.toIntOrNull()?.let { return Target(it / DeviceState.PER_USER_RANGE, null, it, true, args.drop(i + 1)) }
        val pkg = state.packageByName(name)?.takeIf { userId in it.users }
            ?: throw CommandError("No UID for $name in user $userId")
        return Target(userId, name, pkg.uid(userId), forUid, args.drop(i + 1))
    }

    private fun op(name: String?): String? {
        if (name == null) return null
        if (AppOpsTable.code(name) == null) throw CommandError("Unknown operation string: $name")
        return name
    }

    private fun appops(state: DeviceState, args: List<String>, nowMillis: Long, out: StringBuilder): Boolean {
        val verb = args.firstOrNull() ?: throw CommandError("No command")
        val target = target(state, args.drop(1))
        when (verb) {
            "get" -> {
                val op = op(target.rest.getOrNull(0))
                val uidEntries = state.uidModes[target.uid].orEmpty().filterKeys { op == null || it == op }
                val packageEntries = target.packageName?.let { packageOps(state, target.uid, it, op) }.orEmpty()
                if (uidEntries.isEmpty() && packageEntries.isEmpty()) {
                    out.appendLine("No operations.")
                    if (op != null) out.appendLine("Default mode: ${AppOpsTable.defaultMode(op)}")
                    return false
                }
                sortedOps(uidEntries.keys).forEachIndexed { index, name ->
                    if (index == 0) out.append("Uid mode: ")
                    out.appendLine("$name: ${uidEntries.getValue(name)}")
                }
                packageEntries.forEach { (name, mode) ->
                    out.append("$name: $mode")
                    state.accesses[Triple(target.uid, target.packageName!!, name)]?.let { access ->
                        out.append("; time=${duration(nowMillis - access.timeMillis)} ago")
                        if (access.durationMillis >= 0) out.append("; duration=${duration(access.durationMillis)}")
                    }
                    out.appendLine()
                }
                return false
            }
            "set" -> {
                val op = op(target.rest.getOrNull(0)) ?: throw CommandError("No operation specified")
                val mode = target.rest.getOrNull(1)?.takeIf { it in MODES } ?: throw CommandError("Mode ${target.rest.getOrNull(1)} is not valid")
                if (target.forUid) state.setUidMode(target.uid, op, mode)
                else state.setPackageMode(target.uid, target.packageName!!, op, mode)
                return true
            }
            else -> throw CommandError("Unknown command: $verb")
        }
    }

    /** The package's ops that have a mode or a recorded access, in op code order. */
    private fun packageOps(state: DeviceState, uid: Int, packageName: String, only: String?): List<Pair<String, String>> {
        val modes = state.packageModes[uid to packageName].orEmpty()
        val accessed = state.accesses.keys.filter { it.first == uid && it.second == packageName }.map { it.third }
        return sortedOps(modes.keys + accessed).filter { only == null || it == only }
            .map { it to (modes[it] ?: AppOpsTable.defaultMode(it)) }
    }

    private fun sortedOps(ops: Collection<String>) = ops.distinct().sortedBy { AppOpsTable.code(it) ?: Int.MAX_VALUE }

    private fun dumpAppOps(state: DeviceState, args: List<String>, nowMillis: Long, out: StringBuilder) {
        val op = args.indexOf("--op").takeIf { it >= 0 }?.let { op(args.getOrNull(it + 1)) }
        val onlyPackage = args.indexOf("--package").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        out.appendLine("Current AppOps Service state:")
        if ("--history" in args) {
            dumpHistory(state, op, nowMillis, out)
            dumpDiscreteHistory(state, op, nowMillis, out)
            return
        }
        if ("--watchers" in args) {
            dumpWatchers(state, out)
            return
        }
        out.appendLine("  Settings:")
        out.appendLine("    top_state_settle_time=+30s0ms")
        val owners = (state.uidModes.keys + state.packageModes.keys.map { it.first } + state.accesses.keys.map { it.first })
            .distinct().sorted()
        for (uid in owners) {
            val packages = state.packagesOfUid(uid).map { it.name }
                .filter { onlyPackage == null || it == onlyPackage }
            if (onlyPackage != null && packages.isEmpty()) continue
            val uidModes = state.uidModes[uid].orEmpty().filterKeys { op == null || it == op }
            val packageOps = packages.associateWith { packageOps(state, uid, it, op) }.filterValues { it.isNotEmpty() }
            if (op != null && uidModes.isEmpty() && packageOps.isEmpty()) continue
            out.appendLine("  Uid ${formatUid(uid)}:")
            // Every uid prints state=cch, where dumpsys prints the uid's current process state.
            out.appendLine("    state=cch")
            sortedOps(uidModes.keys).forEach { out.appendLine("      $it: mode=${uidModes.getValue(it)}") }
            packageOps.forEach { (pkg, ops) ->
                out.appendLine("    Package $pkg:")
                ops.forEach { (name, mode) ->
                    out.appendLine("      $name ($mode):")
                    state.accesses[Triple(uid, pkg, name)]?.let { access ->
                        out.appendLine("        null=[")
                        out.appendLine(
                            "          Access: [fg-s] ${ACCESS_TIME.format(localTime(access.timeMillis))} " +
                                "(-${duration(nowMillis - access.timeMillis).removePrefix("+")}) duration=${duration(access.durationMillis)}",
                        )
                        out.appendLine("        ]")
                    }
                }
            }
        }
    }

    /**
     * The aggregated part of `dumpsys appops --history`: one-hour intervals, newest first, each
     * with the accesses, durations and refusals recorded in it, by uid, package and op.
     */
    private fun dumpHistory(state: DeviceState, op: String?, nowMillis: Long, out: StringBuilder) {
        class Counts(var access: Int = 0, var reject: Int = 0, var duration: Long = 0)
        val intervals = sortedMapOf<Long, MutableMap<Triple<Int, String, String>, Counts>>(reverseOrder())
        fun counts(key: Triple<Int, String, String>, time: Long) =
            intervals.getOrPut(time - time % HOUR) { LinkedHashMap() }.getOrPut(key) { Counts() }
        state.accesses.filterKeys { op == null || it.third == op }.forEach { (key, record) ->
            counts(key, record.timeMillis).apply {
                access += record.count
                duration += record.durationMillis.coerceAtLeast(0)
            }
        }
        state.rejects.filterKeys { op == null || it.third == op }.forEach { (key, reject) ->
            counts(key, reject.timeMillis).reject += reject.count
        }
        out.appendLine()
        out.appendLine("  History:  mode=HISTORICAL_MODE_ENABLED_ACTIVE")
        intervals.forEach { (begin, records) ->
            val end = minOf(begin + HOUR, nowMillis)
            out.appendLine()
            out.appendLine("      snapshot:")
            out.appendLine("        begin = ${ACCESS_TIME.format(localTime(begin))}  (${duration(begin - nowMillis)})")
            out.appendLine("        end = ${ACCESS_TIME.format(localTime(end))}  (${duration(end - nowMillis)})")
            records.entries.groupBy { it.key.first }.forEach { (uid, ofUid) ->
                out.appendLine()
                out.appendLine("        Uid ${formatUid(uid)}:")
                ofUid.groupBy { it.key.second }.forEach { (packageName, ofPackage) ->
                    out.appendLine("          Package $packageName:")
                    out.appendLine("            Attribution null:")
                    ofPackage.forEach { (key, counts) ->
                        out.appendLine("              ${key.third}:")
                        val parts = listOfNotNull(
                            "access=${counts.access}".takeIf { counts.access > 0 },
                            "reject=${counts.reject}".takeIf { counts.reject > 0 },
                            "duration=${duration(counts.duration)}".takeIf { counts.duration > 0 },
                        )
                        // The counts always show under one fixed key, where the platform splits
                        // them by uid state and op flags.
                        out.appendLine("                [top-s] = ${parts.joinToString(", ")}")
                    }
                }
            }
        }
    }

    /**
     * The discrete part of `dumpsys appops --history --include-discrete 0`: a row per recorded
     * access of the last week, for the ops that the platform keeps single accesses of.
     */
    private fun dumpDiscreteHistory(state: DeviceState, op: String?, nowMillis: Long, out: StringBuilder) {
        out.appendLine("  Discrete accesses:")
        out.appendLine("UID|PACKAGE_NAME|DEVICE_ID|OP_NAME|ATTRIBUTION_TAG|UID_STATE|OP_FLAGS|ATTR_FLAGS|CHAIN_ID|ACCESS_TIME|ACCESS_COUNTS|DURATION")
        state.accesses.filter { (key, access) ->
            (op == null || key.third == op) && key.third in DISCRETE_OPS && access.timeMillis >= nowMillis - DISCRETE_DAYS * 24 * HOUR
        }.forEach { (key, access) ->
            val time = ACCESS_TIME.format(localTime(access.timeMillis))
            // Device, attribution tag, uid state, flags, attribution flags and chain id are the
            // same fixed values in every row, where the platform prints each access's own.
            out.appendLine(
                "${key.first}|${key.second}|default|${key.third}|null|200|1|0|-1|$time|${access.count}|${access.durationMillis}",
            )
        }
    }

    private fun dumpWatchers(state: DeviceState, out: StringBuilder) {
        val mode = state.watchers.filter { it.kind == "mode" }
        fun callback(w: DeviceState.Watcher) = "ModeCallback{${w.id} watchinguid=${formatUid(w.watchingUid)} " +
            "flags=0x${Integer.toHexString(w.flags)}" + (if (w.ops.first() == "*") " op=(all)" else " op=${w.ops.first()}") +
            " from uid=${formatUid(w.callerUid)} pid=${w.callerPid}}"
        val byOp = mode.filter { it.ops.first() != "*" }.groupBy { it.ops.first() }
        if (byOp.isNotEmpty()) {
            out.appendLine("  Op mode watchers:")
            byOp.forEach { (op, list) ->
                out.appendLine("    Op $op:")
                list.forEachIndexed { i, w -> out.appendLine("      #$i: ${callback(w)}") }
            }
        }
        val byPackage = mode.filter { it.packageName != null }.groupBy { it.packageName!! }
        if (byPackage.isNotEmpty()) {
            out.appendLine("  Package mode watchers:")
            byPackage.forEach { (pkg, list) ->
                out.appendLine("    Pkg $pkg:")
                list.forEachIndexed { i, w -> out.appendLine("      #$i: ${callback(w)}") }
            }
        }
        if (mode.isNotEmpty()) {
            out.appendLine("  All op mode watchers:")
            mode.forEach { out.appendLine("    ${it.id}: ${callback(it)}") }
        }
        for (kind in listOf("active", "started", "noted")) {
            val list = state.watchers.filter { it.kind == kind }
            if (list.isEmpty()) continue
            out.appendLine("  All op $kind watchers:")
            list.forEach { w ->
                out.appendLine("    ${w.id} ->")
                out.appendLine("        [${w.ops.joinToString(", ")}]")
                val name = kind.replaceFirstChar(Char::uppercase)
                out.appendLine("        ${name}Callback{${w.id} watchinguid=${formatUid(w.watchingUid)} from uid=${formatUid(w.callerUid)} pid=${w.callerPid}}")
            }
        }
    }

    private fun dumpPackages(state: DeviceState, args: List<String>, out: StringBuilder) {
        val only = args.firstOrNull()?.takeUnless { it == "packages" }
        val selected = state.packages.filter { only == null || it.name == only }
        if (only != null && selected.isEmpty()) {
            out.appendLine("Unable to find package: $only")
            return
        }
        out.appendLine("Packages:")
        selected.forEach { pkg ->
            out.appendLine("  Package [${pkg.name}] (${Integer.toHexString(pkg.name.hashCode())}):")
            out.appendLine("    userId=${pkg.appId}")
            out.appendLine("    lastUpdateTime=${PACKAGE_TIME.format(pkg.lastUpdate)}")
            pkg.users.forEach { userId ->
                out.appendLine("    User $userId: ceDataInode=0 installed=true hidden=false")
                out.appendLine("      firstInstallTime=${PACKAGE_TIME.format(pkg.firstInstall)}")
                val permissions = state.permissions.filterKeys { it.first == userId && it.second == pkg.name }
                if (only != null && permissions.isNotEmpty()) {
                    out.appendLine("      runtime permissions:")
                    permissions.forEach { (key, p) ->
                        out.appendLine("        ${key.third}: granted=${p.granted}, flags=[ ${p.flags.joinToString("|")} ]")
                    }
                }
            }
        }
    }

    private fun pm(state: DeviceState, args: List<String>, out: StringBuilder): Boolean {
        when {
            args.take(2) == listOf("list", "users") -> {
                out.appendLine("Users:")
                // Every user is marked running, where pm list users marks only the users that are
                // running.
                state.users.forEach { out.appendLine("\tUserInfo{${it.id}:${it.name}:${Integer.toHexString(it.flags)}} running") }
            }
            args.take(2) == listOf("list", "packages") -> {
                val userId = args.indexOf("--user").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
                val withUid = "-U" in args
                state.packages.filter { userId in it.users }.forEach {
                    out.appendLine("package:${it.name}" + if (withUid) " uid:${it.uid(userId)}" else "")
                }
            }
            args.firstOrNull() in setOf("set-permission-flags", "clear-permission-flags") -> {
                var userId = 0
                val rest = mutableListOf<String>()
                var i = 1
                while (i < args.size) {
                    if (args[i] == "--user") userId = args[++i].toInt() else rest += args[i]
                    i++
                }
                if (rest.size < 3) throw CommandError("Usage: pm ${args[0]} [--user USER] PACKAGE PERMISSION FLAG...")
                val (pkg, permission) = rest
                val flags = rest.drop(2).map { it.uppercase().replace('-', '_') }
                if (state.packageByName(pkg)?.users?.contains(userId) != true) throw CommandError("Unknown package: $pkg")
                val key = Triple(userId, pkg, permission)
                val current = state.permissions[key] ?: DeviceState.Permission(granted = false, flags = emptySet())
                state.permissions[key] = current.copy(
                    flags = if (args[0] == "set-permission-flags") current.flags + flags else current.flags - flags.toSet(),
                )
                return true
            }
            else -> throw CommandError("Unknown pm command: $args")
        }
        return false
    }

    /** UserHandle.formatUid: 1000, u0a123, u10s1000. */
    fun formatUid(uid: Int): String {
        if (uid < 0) return uid.toString()
        val user = uid / DeviceState.PER_USER_RANGE
        val appId = uid % DeviceState.PER_USER_RANGE
        // Isolated app ids print with an a here, where UserHandle.formatUid gives them an i
        // prefix.
        return when {
            appId >= 10_000 -> "u${user}a${appId - 10_000}"
            user == 0 -> appId.toString()
            else -> "u${user}s$appId"
        }
    }

    /** TimeUtils.formatDuration: "+1h0m0s500ms"; units after the first non-zero one all print. */
    fun duration(millis: Long): String {
        if (millis == 0L) return "0"
        var rest = kotlin.math.abs(millis)
        val text = StringBuilder(if (millis < 0) "-" else "+")
        var started = false
        for ((unit, size) in listOf("d" to 86_400_000L, "h" to 3_600_000L, "m" to 60_000L, "s" to 1_000L)) {
            val value = rest / size
            rest %= size
            if (value > 0 || started) {
                text.append(value).append(unit)
                started = true
            }
        }
        return text.append(rest).append("ms").toString()
    }

    private fun localTime(millis: Long) =
        java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()

    private val MODES = setOf("allow", "ignore", "deny", "default", "foreground")
    private const val HOUR = 3_600_000L
    private const val DISCRETE_DAYS = 7
    private val DISCRETE_OPS = setOf("COARSE_LOCATION", "FINE_LOCATION", "CAMERA", "RECORD_AUDIO")
    private val PACKAGE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val ACCESS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
}
