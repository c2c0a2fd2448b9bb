// Stand-in for the device's app-ops system (test class path only): one plain model of users,
// packages and uids, op modes by package and by uid, recorded and refused accesses, permission flags and
// registered watchers, loaded from and saved to a small text file. DeviceShell answers the shell
// commands from it; an in-JVM binder face can share the same class.
package dev.gallanix.appopsnext.stubs

import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDateTime

/**
 * The state file has one record a line (`#` starts a comment):
 * ```
 * user <id> <flags hex> <name>
 * package <name> <app id> <user ids, comma-separated> <first install> <last update> [system]
 * uidmode <uid> <OP> <mode>
 * mode <uid> <package> <OP> <mode>
 * access <uid> <package> <OP> <epoch millis> <duration millis> [count, 1 if left out]
 * reject <uid> <package> <OP> <epoch millis> [count, 1 if left out]
 * permission <user id> <package> <permission> <granted> [flags, comma-separated]
 * watcher <id> mode <OP or *> <package or -> <watching uid> <caller uid> <caller pid> <flags>
 * watcher <id> active|started|noted <OPs, comma-separated> - <watching uid> <caller uid> <caller pid>
 * ```
 * Times of packages are local date-times, e.g. 2024-01-01T09:00:00.
 */
class DeviceState {
    data class User(val id: Int, val flags: Int, val name: String)
    data class Package(
        val name: String,
        val appId: Int,
        val users: List<Int>,
        val firstInstall: LocalDateTime,
        val lastUpdate: LocalDateTime,
        val system: Boolean,
    ) {
        fun uid(userId: Int) = userId * PER_USER_RANGE + appId
    }
    data class Access(val timeMillis: Long, val durationMillis: Long, val count: Int = 1)
    data class Reject(val timeMillis: Long, val count: Int = 1)
    data class Permission(val granted: Boolean, val flags: Set<String>)
    data class Watcher(
        val id: String,
        val kind: String,
        val ops: List<String>,
        val packageName: String?,
        val watchingUid: Int,
        val callerUid: Int,
        val callerPid: Int,
        val flags: Int,
    )

    val users = mutableListOf<User>()
    val packages = mutableListOf<Package>()
    /** uid -> op -> mode word. */
    val uidModes = sortedMapOf<Int, MutableMap<String, String>>()
    /** (uid, package) -> op -> mode word. */
    val packageModes = LinkedHashMap<Pair<Int, String>, MutableMap<String, String>>()
    val accesses = LinkedHashMap<Triple<Int, String, String>, Access>()
    /** Refused accesses, (uid, package, op) -> the latest refusal and how many. */
    val rejects = LinkedHashMap<Triple<Int, String, String>, Reject>()
    /** (user, package, permission) -> state. */
    val permissions = LinkedHashMap<Triple<Int, String, String>, Permission>()
    val watchers = mutableListOf<Watcher>()

    fun packageByName(name: String) = packages.firstOrNull { it.name == name }

    fun packagesOfUid(uid: Int): List<Package> =
        packages.filter { uid % PER_USER_RANGE == it.appId && uid / PER_USER_RANGE in it.users }

    /** Sets a uid-wide mode; the op's default mode removes the entry, as the platform does. */
    fun setUidMode(uid: Int, op: String, mode: String) {
        val modes = uidModes.getOrPut(uid) { LinkedHashMap() }
        if (mode == AppOpsTable.defaultMode(op)) modes.remove(op) else modes[op] = mode
        if (modes.isEmpty()) uidModes.remove(uid)
    }

    fun setPackageMode(uid: Int, packageName: String, op: String, mode: String) {
        val key = uid to packageName
        val modes = packageModes.getOrPut(key) { LinkedHashMap() }
        if (mode == AppOpsTable.defaultMode(op)) modes.remove(op) else modes[op] = mode
        if (modes.isEmpty()) packageModes.remove(key)
    }

    fun serialize(): String = buildString {
        users.forEach { appendLine("user ${it.id} ${Integer.toHexString(it.flags)} ${it.name}") }
        packages.forEach {
            appendLine(
                "package ${it.name} ${it.appId} ${it.users.joinToString(",")} ${it.firstInstall} ${it.lastUpdate}" +
                    if (it.system) " system" else "",
            )
        }
        uidModes.forEach { (uid, modes) -> modes.forEach { (op, mode) -> appendLine("uidmode $uid $op $mode") } }
        packageModes.forEach { (key, modes) ->
            modes.forEach { (op, mode) -> appendLine("mode ${key.first} ${key.second} $op $mode") }
        }
        accesses.forEach { (key, access) ->
            appendLine(
                "access ${key.first} ${key.second} ${key.third} ${access.timeMillis} ${access.durationMillis}" +
                    if (access.count != 1) " ${access.count}" else "",
            )
        }
        rejects.forEach { (key, reject) ->
            appendLine("reject ${key.first} ${key.second} ${key.third} ${reject.timeMillis}" + if (reject.count != 1) " ${reject.count}" else "")
        }
        permissions.forEach { (key, permission) ->
            appendLine(
                "permission ${key.first} ${key.second} ${key.third} ${permission.granted} " +
                    permission.flags.joinToString(","),
            )
        }
        watchers.forEach {
            appendLine(
                "watcher ${it.id} ${it.kind} ${it.ops.joinToString(",")} ${it.packageName ?: "-"} " +
                    "${it.watchingUid} ${it.callerUid} ${it.callerPid} ${it.flags}",
            )
        }
    }

    companion object {
        const val PER_USER_RANGE = 100_000

        fun parse(text: String): DeviceState {
            val state = DeviceState()
            text.lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                val f = line.split(Regex("\\s+"))
                when (f[0]) {
                    "user" -> state.users += User(f[1].toInt(), f[2].toInt(16), f.drop(3).joinToString(" "))
                    "package" -> state.packages += Package(
                        name = f[1],
                        appId = f[2].toInt(),
                        users = f[3].split(',').map(String::toInt),
                        firstInstall = LocalDateTime.parse(f[4]),
                        lastUpdate = LocalDateTime.parse(f[5]),
                        system = f.getOrNull(6) == "system",
                    )
                    "uidmode" -> state.uidModes.getOrPut(f[1].toInt()) { LinkedHashMap() }[f[2]] = f[3]
                    "mode" -> state.packageModes.getOrPut(f[1].toInt() to f[2]) { LinkedHashMap() }[f[3]] = f[4]
                    "access" -> state.accesses[Triple(f[1].toInt(), f[2], f[3])] =
                        Access(f[4].toLong(), f[5].toLong(), f.getOrNull(6)?.toInt() ?: 1)
                    "reject" -> state.rejects[Triple(f[1].toInt(), f[2], f[3])] = Reject(f[4].toLong(), f.getOrNull(5)?.toInt() ?: 1)
                    "permission" -> state.permissions[Triple(f[1].toInt(), f[2], f[3])] =
                        Permission(f[4].toBoolean(), f.getOrNull(5)?.split(',')?.filter(String::isNotEmpty)?.toSet().orEmpty())
                    "watcher" -> state.watchers += Watcher(
                        id = f[1],
                        kind = f[2],
                        ops = f[3].split(','),
                        packageName = f[4].takeUnless { it == "-" },
                        watchingUid = f[5].toInt(),
                        callerUid = f[6].toInt(),
                        callerPid = f[7].toInt(),
                        flags = f.getOrNull(8)?.toInt() ?: 0,
                    )
                    else -> error("Unknown record: $line")
                }
            }
            return state
        }

        /**
         * Runs [block] on the state in [file] under an exclusive lock and saves it again when
         * [block] returns true. Synchronized as well, since a JVM refuses a second lock on the
         * same file from another of its threads.
         */
        @Synchronized
        fun <T> update(file: File, block: (DeviceState) -> Pair<T, Boolean>): T =
            RandomAccessFile(File(file.path + ".lock"), "rw").use { lock ->
                lock.channel.lock().use {
                    val state = parse(file.readText())
                    val (value, changed) = block(state)
                    if (changed) file.writeText(state.serialize())
                    value
                }
            }
    }
}

/** The op names in code order and their default modes, as the platform's table has them. */
object AppOpsTable {
    val names: List<String> = (
        "COARSE_LOCATION FINE_LOCATION GPS VIBRATE READ_CONTACTS WRITE_CONTACTS READ_CALL_LOG WRITE_CALL_LOG " +
            "READ_CALENDAR WRITE_CALENDAR WIFI_SCAN POST_NOTIFICATION NEIGHBORING_CELLS CALL_PHONE READ_SMS " +
            "WRITE_SMS RECEIVE_SMS RECEIVE_EMERGECY_SMS RECEIVE_MMS RECEIVE_WAP_PUSH SEND_SMS READ_ICC_SMS " +
            "WRITE_ICC_SMS WRITE_SETTINGS SYSTEM_ALERT_WINDOW ACCESS_NOTIFICATIONS CAMERA RECORD_AUDIO PLAY_AUDIO " +
            "READ_CLIPBOARD WRITE_CLIPBOARD TAKE_MEDIA_BUTTONS TAKE_AUDIO_FOCUS AUDIO_MASTER_VOLUME " +
            "AUDIO_VOICE_VOLUME AUDIO_RING_VOLUME AUDIO_MEDIA_VOLUME AUDIO_ALARM_VOLUME AUDIO_NOTIFICATION_VOLUME " +
            "AUDIO_BLUETOOTH_VOLUME WAKE_LOCK MONITOR_LOCATION MONITOR_HIGH_POWER_LOCATION GET_USAGE_STATS " +
            "MUTE_MICROPHONE TOAST_WINDOW PROJECT_MEDIA ACTIVATE_VPN WRITE_WALLPAPER ASSIST_STRUCTURE " +
            "ASSIST_SCREENSHOT READ_PHONE_STATE ADD_VOICEMAIL USE_SIP PROCESS_OUTGOING_CALLS USE_FINGERPRINT " +
            "BODY_SENSORS READ_CELL_BROADCASTS MOCK_LOCATION READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE " +
            "TURN_SCREEN_ON GET_ACCOUNTS RUN_IN_BACKGROUND AUDIO_ACCESSIBILITY_VOLUME READ_PHONE_NUMBERS " +
            "REQUEST_INSTALL_PACKAGES PICTURE_IN_PICTURE INSTANT_APP_START_FOREGROUND ANSWER_PHONE_CALLS " +
            "RUN_ANY_IN_BACKGROUND CHANGE_WIFI_STATE REQUEST_DELETE_PACKAGES BIND_ACCESSIBILITY_SERVICE " +
            "ACCEPT_HANDOVER MANAGE_IPSEC_TUNNELS START_FOREGROUND BLUETOOTH_SCAN USE_BIOMETRIC " +
            "ACTIVITY_RECOGNITION SMS_FINANCIAL_TRANSACTIONS READ_MEDIA_AUDIO WRITE_MEDIA_AUDIO READ_MEDIA_VIDEO " +
            "WRITE_MEDIA_VIDEO READ_MEDIA_IMAGES WRITE_MEDIA_IMAGES LEGACY_STORAGE ACCESS_ACCESSIBILITY " +
            "READ_DEVICE_IDENTIFIERS ACCESS_MEDIA_LOCATION QUERY_ALL_PACKAGES MANAGE_EXTERNAL_STORAGE " +
            "INTERACT_ACROSS_PROFILES ACTIVATE_PLATFORM_VPN LOADER_USAGE_STATS"
        ).split(' ')

    private val defaultModeOps = setOf(
        "WRITE_SETTINGS", "SYSTEM_ALERT_WINDOW", "GET_USAGE_STATS", "REQUEST_INSTALL_PACKAGES",
        "MANAGE_EXTERNAL_STORAGE", "INTERACT_ACROSS_PROFILES", "LOADER_USAGE_STATS",
    )

    fun code(name: String): Int? = names.indexOf(name).takeIf { it >= 0 }

    fun defaultMode(op: String): String = if (op in defaultModeOps) "default" else "allow"
}
