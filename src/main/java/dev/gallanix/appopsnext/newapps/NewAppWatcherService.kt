package dev.gallanix.appopsnext.newapps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.HandlerThread
import android.system.Os
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shizuku user service that watches package install sessions and broadcasts to the app's
 * install receiver whenever a session finishes successfully.
 */
class NewAppWatcherService : INewAppWatcher.Stub {

    /**
     * Session callbacks run on this dedicated thread, not on a main looper.
     */
    private val thread = HandlerThread("new-app-watcher").apply { start() }
    private val handler = Handler(thread.looper)
    private var watchedUserId: Int? = null

    private val callback = object : PackageInstaller.SessionCallback() {
        override fun onFinished(sessionId: Int, success: Boolean) {
            // Failed or abandoned sessions never wake the app.
            if (!success) return
            watchedUserId?.let(::wakeApp)
        }
        override fun onCreated(sessionId: Int) {}
        override fun onBadgingChanged(sessionId: Int) {}
        override fun onActiveChanged(sessionId: Int, active: Boolean) {}
        override fun onProgressChanged(sessionId: Int, progress: Float) {}
    }

    /**
     * Null only through the no-arg constructor; watch then throws.
     */
    private val context: Context?

    constructor() : super() {
        context = null
    }

    constructor(context: Context) : super() {
        this.context = context
    }

    @Synchronized
    override fun watch(userId: Int): Int {
        val installer = context?.packageManager?.packageInstaller
            ?: throw IllegalStateException("Shizuku did not pass a context")
        // The session callback is registered only on the first call.
        if (watchedUserId == null) {
            installer.registerSessionCallback(callback, handler)
        }
        watchedUserId = userId
        return Os.getpid()
    }

    override fun destroy() {
        runCatching {
            context?.packageManager?.packageInstaller?.unregisterSessionCallback(callback)
        }
        // Ends the watcher process after the callback is removed.
        System.exit(0)
    }

    private fun wakeApp(userId: Int) {
        val packageName = context?.packageName ?: return
        runCatching {
            // The merged output goes to /dev/null, so `am` cannot stall on a full pipe and the
            // wait below is what bounds it.
            val process = ProcessBuilder(
                "/system/bin/am",
                "broadcast",
                "--user",
                userId.toString(),
                "-f",
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES.toString(),
                "-a",
                NewAppInstallReceiver.ACTION_INSTALL_FINISHED,
                "-n",
                "$packageName/${NewAppInstallReceiver::class.java.name}",
            ).redirectErrorStream(true).redirectOutput(File("/dev/null")).start()
            // Kill the `am` process if it does not finish in time.
            if (!process.waitFor(BROADCAST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy()
            }
        }.onFailure { error -> Log.w(TAG, "Unable to wake the app", error) }
    }

    private companion object {
        const val TAG = "NewAppWatcher"
        const val BROADCAST_TIMEOUT_SECONDS = 10L
    }
}
