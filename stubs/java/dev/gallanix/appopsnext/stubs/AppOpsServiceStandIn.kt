// Stand-in for the device's "appops" system binder (test class path only): the watch face of
// IAppOpsService on the DeviceState file. It takes the mode and access watch registrations the
// app sends (start/stopWatchingMode, -Active, -Started, -Noted), lists them as watcher records in
// the state file, and calls them when the file shows a changed mode or a new access, whichever
// face made the change (a shell command such as `cmd appops set`, or recordAccess). Installed as
// "appops" in Robolectric's ServiceManager.
package dev.gallanix.appopsnext.stubs

import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.shadows.ShadowServiceManager

class AppOpsServiceStandIn(
    private val stateFile: File = DeviceStandIn.stateFile,
    /** The uid the registrations come from: the Shizuku server's. */
    private val callerUid: Int = ShizukuServerStandIn.SHELL_UID,
) : Binder() {
    private class Registration(val id: String, val kind: String, val callback: IBinder, val ops: Set<String>?, val packageName: String?)

    private data class Snapshot(
        val state: DeviceState,
        /** (uid, package or null for the uid-wide mode, op) -> mode. */
        val modes: Map<Triple<Int, String?, String>, String>,
        val accesses: Map<Triple<Int, String, String>, DeviceState.Access>,
    )

    private val registrations = CopyOnWriteArrayList<Registration>()
    @Volatile private var running = false
    private lateinit var last: Snapshot

    init {
        attachInterface(null, DESCRIPTOR)
    }

    /** Puts this binder in the ServiceManager and starts following the state file. */
    fun install(): AppOpsServiceStandIn {
        current?.running = false
        current = this
        last = read()
        running = true
        // Watchers learn of changes only through this poll of the state file every 50 ms, so a
        // callback can come up to one poll after the change; the platform service notifies from
        // its own handling of the change.
        thread(isDaemon = true, name = "appops-stand-in") {
            while (running) {
                Thread.sleep(POLL_MILLIS)
                if (running) poll()
            }
        }
        @Suppress("UNCHECKED_CAST")
        val services = ShadowServiceManager::class.java.getDeclaredField("binderServices")
            .apply { isAccessible = true }.get(null) as MutableMap<String, Any>
        val type = Class.forName("org.robolectric.shadows.ShadowServiceManager\$BinderService")
        val binderType = Class.forName("org.robolectric.shadows.ShadowServiceManager\$BinderType")
            .enumConstants.first { (it as Enum<*>).name == "DEEP_PROXY" }
        val service = type.declaredConstructors.single().apply { isAccessible = true }
            .newInstance(Class.forName(DESCRIPTOR), DESCRIPTOR, binderType, null)
        type.getDeclaredField("cachedBinder").apply { isAccessible = true }.set(service, this)
        services[SERVICE] = service
        return this
    }

    /** Records an access of [op] by [packageName] now; a negative duration is a noted access. */
    fun recordAccess(uid: Int, packageName: String, op: String, durationMillis: Long = -1) {
        DeviceState.update(stateFile) { state ->
            val key = Triple(uid, packageName, op)
            val count = state.accesses[key]?.count ?: 0
            state.accesses[key] = DeviceState.Access(System.currentTimeMillis(), durationMillis, count + 1)
            Unit to true
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Only the eight watch methods are served here. Every other IAppOpsService call, such as
        // checkOperation or setMode, falls to Binder's default handling, unlike the platform
        // service, which implements the whole interface.
        val method = METHODS[code] ?: return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        when (method) {
            "startWatchingMode" -> {
                val op = data.readInt()
                val packageName = data.readString()
                register(MODE, data.readStrongBinder(), AppOpsTable.names.getOrNull(op)?.let(::setOf), packageName)
            }
            "startWatchingActive", "startWatchingStarted", "startWatchingNoted" -> {
                val ops = data.createIntArray()!!.toList().mapNotNull { AppOpsTable.names.getOrNull(it) }.toSet()
                register(method.removePrefix("startWatching").lowercase(), data.readStrongBinder(), ops, null)
            }
            else -> unregister(method.removePrefix("stopWatching").lowercase(), data.readStrongBinder())
        }
        reply?.writeNoException()
        return true
    }

    private fun register(kind: String, callback: IBinder, ops: Set<String>?, packageName: String?) {
        val registration = Registration(Integer.toHexString(System.identityHashCode(callback)), kind, callback, ops, packageName)
        registrations += registration
        // The record holds the fixed callerUid and this process's pid, where the platform service
        // stores the uid and pid of the binder caller.
        DeviceState.update(stateFile) { state ->
            state.watchers += DeviceState.Watcher(
                id = registration.id,
                kind = kind,
                ops = ops?.toList() ?: listOf("*"),
                packageName = packageName,
                watchingUid = -1,
                callerUid = callerUid,
                callerPid = Process.myPid(),
                flags = 0,
            )
            Unit to true
        }
    }

    private fun unregister(kind: String, callback: IBinder) {
        val gone = registrations.filter { it.kind == kind && it.callback == callback }
        registrations.removeAll(gone.toSet())
        val ids = gone.map { it.id }.toSet()
        DeviceState.update(stateFile) { state -> Unit to state.watchers.removeAll { it.id in ids } }
    }

    private fun read(): Snapshot = DeviceState.update(stateFile) { state ->
        val modes = state.uidModes.flatMap { (uid, ops) -> ops.map { (op, mode) -> Triple(uid, null as String?, op) to mode } } +
            state.packageModes.flatMap { (key, ops) -> ops.map { (op, mode) -> Triple(key.first, key.second as String?, op) to mode } }
        Snapshot(state, modes.toMap(), LinkedHashMap(state.accesses)) to false
    }

    @Synchronized
    private fun poll() {
        val now = runCatching { read() }.getOrNull() ?: return
        val before = last
        last = now
        (before.modes.keys + now.modes.keys).filter { before.modes[it] != now.modes[it] }.forEach { (uid, packageName, op) ->
            val packages = packageName?.let(::listOf) ?: now.state.packagesOfUid(uid).map { it.name }.ifEmpty { listOf(null) }
            packages.forEach { notifyMode(uid, it, op) }
        }
        now.accesses.filter { (key, access) -> before.accesses[key] != access }.forEach { (key, access) ->
            notifyAccess(now.state, key.first, key.second, key.third, access)
        }
    }

    private fun notifyMode(uid: Int, packageName: String?, op: String) {
        val code = AppOpsTable.code(op) ?: return
        registrations.filter { it.kind == MODE && (it.ops == null || op in it.ops) && (it.packageName == null || it.packageName == packageName) }
            .forEach { registration ->
                send(registration.callback, "com.android.internal.app.IAppOpsCallback") {
                    writeInt(code)
                    writeInt(uid)
                    writeString(packageName)
                    if (VIRTUAL_DEVICES) writeString(DEFAULT_DEVICE)
                }
            }
    }

    /** A negative duration is a noted access; otherwise the op was started (and became active if allowed). */
    private fun notifyAccess(state: DeviceState, uid: Int, packageName: String, op: String, access: DeviceState.Access) {
        val code = AppOpsTable.code(op) ?: return
        val word = state.uidModes[uid]?.get(op) ?: state.packageModes[uid to packageName]?.get(op) ?: AppOpsTable.defaultMode(op)
        val allowed = word == "allow" || word == "foreground"
        val mode = if (allowed) 0 else MODE_CODES.getValue(word)
        val kinds = if (access.durationMillis < 0) listOf("noted") else listOf("started", "active")
        registrations.filter { it.kind in kinds && it.ops?.contains(op) == true }.forEach { registration ->
            val descriptor = "com.android.internal.app.IAppOps${registration.kind.replaceFirstChar(Char::uppercase)}Callback"
            // An allowed started access sends active true and then false at once, and a refused
            // one sends nothing; the platform reports the op active while it runs and inactive
            // when it finishes.
            val activeStates = if (registration.kind == "active") listOf(true, false).takeIf { allowed }.orEmpty() else listOf(null)
            activeStates.forEach { active ->
                send(registration.callback, descriptor) {
                    writeInt(code)
                    writeInt(uid)
                    writeString(packageName)
                    // The attribution tag is always null, and the op flags written below are
                    // always OP_FLAG_SELF; the platform passes the tag and flags of the actual
                    // access.
                    writeString(null)
                    if (VIRTUAL_DEVICES) writeInt(DEFAULT_DEVICE_ID)
                    when (registration.kind) {
                        "active" -> {
                            writeBoolean(active!!)
                            writeInt(0)
                            writeInt(-1)
                        }
                        "noted" -> {
                            writeInt(OP_FLAG_SELF)
                            writeInt(mode)
                        }
                        else -> {
                            writeInt(OP_FLAG_SELF)
                            writeInt(mode)
                            writeInt(if (allowed) START_TYPE_STARTED else START_TYPE_FAILED)
                            writeInt(0)
                            writeInt(-1)
                        }
                    }
                }
            }
        }
    }

    /** A oneway call of the callback's only method. */
    private fun send(callback: IBinder, descriptor: String, write: Parcel.() -> Unit) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            data.write()
            callback.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }

    companion object {
        const val SERVICE = "appops"
        const val DESCRIPTOR = "com.android.internal.app.IAppOpsService"
        private const val MODE = "mode"
        private const val POLL_MILLIS = 50L
        private const val OP_FLAG_SELF = 1
        private const val START_TYPE_FAILED = 0
        private const val START_TYPE_STARTED = 1
        private const val DEFAULT_DEVICE_ID = 0
        private const val DEFAULT_DEVICE = "default:0"
        private val MODE_CODES = mapOf("allow" to 0, "ignore" to 1, "deny" to 2, "default" to 3, "foreground" to 4)
        /** The callbacks carry a device id from Android 15 on. */
        private val VIRTUAL_DEVICES = Build.VERSION.SDK_INT >= 35

        @Volatile private var current: AppOpsServiceStandIn? = null

        /** The platform's transaction codes of the watch methods, read from the interface's stub. */
        private val METHODS: Map<Int, String> = listOf(
            "startWatchingMode", "stopWatchingMode", "startWatchingActive", "stopWatchingActive",
            "startWatchingStarted", "stopWatchingStarted", "startWatchingNoted", "stopWatchingNoted",
        ).associateBy { name ->
            Class.forName("$DESCRIPTOR\$Stub").getDeclaredField("TRANSACTION_$name").apply { isAccessible = true }.getInt(null)
        }
    }
}
