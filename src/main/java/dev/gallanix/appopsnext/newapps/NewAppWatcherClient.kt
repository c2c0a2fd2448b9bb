/*
 * Keeps a Shizuku user service bound only while it is wanted and Shizuku is reachable with
 * permission granted. The sticky binder-received listener triggers a bind attempt whenever a
 * Shizuku binder arrives. Binder death and service disconnection only clear the bound flag, so the
 * next received binder binds again. Once connected, the service is told which user to watch, and
 * the pid it returns is logged.
 */
package dev.gallanix.appopsnext.newapps

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import dev.gallanix.appopsnext.appops.UserUids
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogRepository
import rikka.shizuku.Shizuku

/**
 * Keeps the Shizuku install watcher service bound while the feature is wanted.
 */
class NewAppWatcherClient(
    context: Context,
    private val diagnosticLog: DiagnosticLogRepository,
) {

    /**
     * This same args object is passed to both bindUserService and unbindUserService.
     */
    private val args = Shizuku.UserServiceArgs(
        ComponentName(context.packageName, NewAppWatcherService::class.java.name),
    )
        .daemon(true)
        .processNameSuffix(PROCESS_SUFFIX)
        .debuggable(false)
        .version(44)

    /**
     * Set as soon as bindUserService returns without throwing, before any connection callback
     * arrives. It is cleared on disconnect, on binder death and after a successful unbind.
     */
    @Volatile private var bound = false
    @Volatile private var wanted = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            runCatching {
                check(binder != null) { "empty binder" }
                val watcher = INewAppWatcher.Stub.asInterface(binder)
                // The user id comes from this app process's own uid, so the watcher acts for the
                // user the app runs as.
                watcher.watch(UserUids.userIdOf(android.os.Process.myUid()))
            }.onSuccess { pid ->
                diagnosticLog.info(LOG_SOURCE, "Install watcher running. pid=$pid")
            }.onFailure { error ->
                diagnosticLog.error(LOG_SOURCE, "Install watcher did not start.", error)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
            diagnosticLog.warning(LOG_SOURCE, "Install watcher disconnected.")
        }
    }

    private val binderReceived = Shizuku.OnBinderReceivedListener { bindIfWanted() }
    /**
     * This only resets the flag. Rebinding waits for the next binder-received callback.
     */
    private val binderDead = Shizuku.OnBinderDeadListener { bound = false }

    init {
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
    }

    /** Starts the install watcher when [value] is true, stops it otherwise. */
    fun setWanted(value: Boolean) {
        wanted = value
        // wanted is assigned first so that bindIfWanted's guard sees the new value. stop tries to
        // unbind even when bound is already false.
        if (value) bindIfWanted() else stop()
    }

    @Synchronized
    private fun bindIfWanted() {
        // When Shizuku is not ready, nothing is retried here. A later binder-received event or
        // setWanted(true) call tries again.
        if (!wanted || bound || !shizukuReady()) return
        runCatching { Shizuku.bindUserService(args, connection) }
            .onSuccess { bound = true }
            .onFailure { error ->
                diagnosticLog.error(LOG_SOURCE, "Unable to bind the install watcher.", error)
            }
    }

    @Synchronized
    private fun stop() {
        if (!shizukuReady()) return
        runCatching { Shizuku.unbindUserService(args, connection, true) }
            .onSuccess {
                // The stop is logged only when a bind had been recorded.
                if (bound) diagnosticLog.info(LOG_SOURCE, "Install watcher stopped.")
                bound = false
            }
    }

    private fun shizukuReady(): Boolean = runCatching {
        // Any exception, such as no binder being available yet, counts as not ready.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    private companion object {
        const val LOG_SOURCE = "NewAppWatcher"
        const val PROCESS_SUFFIX = "watcher"
    }
}
