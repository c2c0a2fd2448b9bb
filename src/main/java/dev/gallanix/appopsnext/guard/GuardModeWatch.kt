/*
 * Registers one mode-change callback per operation code with the appops binder service and later
 * unregisters them all. watch first tears down any earlier registration, so the callback list and
 * the stored service describe only the latest watch call. stop sends a stopWatchingMode
 * transaction for each stored callback to that same service, and isAlive pings it. All three
 * methods synchronize on the instance, so a watch cannot interleave with a stop.
 */
package dev.gallanix.appopsnext.guard

import android.os.IBinder
import dev.gallanix.appopsnext.appops.binder.AppOpsBinder
import dev.gallanix.appopsnext.appops.binder.AppOpsTransactions

/**
 * Realtime observation through `startWatchingMode(IAppOpsCallback)`, with one callback registered
 * per operation code.
 */
class GuardModeWatch {
    private val callbacks = mutableListOf<ModeChangeCallback>()
    private var service: IBinder? = null

    @Synchronized
    fun watch(opCodes: Set<Int>, onChanged: (uid: Int, op: Int, packageName: String?) -> Unit) {
        // Earlier callbacks are unregistered first, so an empty set just stops watching.
        stop()
        if (opCodes.isEmpty()) return
        val svc = AppOpsBinder.service()
        service = svc
        val transaction = AppOpsTransactions.startWatchingMode().value
        opCodes.forEach { op ->
            val callback = ModeChangeCallback(onChanged)
            AppOpsBinder.call(
                service = svc,
                transaction = transaction,
                writeArguments = {
                    writeInt(op)
                    writeString(null)
                    writeStrongBinder(callback)
                },
                readResult = {},
            )
            // The callback is kept only after its registration call returns, so stop unregisters
            // only callbacks that were actually sent.
            callbacks += callback
        }
    }

    @Synchronized
    fun stop() {
        service?.let { svc ->
            val transaction = AppOpsTransactions.stopWatchingMode().value
            callbacks.forEach { callback ->
                runCatching {
                    AppOpsBinder.call(
                        service = svc,
                        transaction = transaction,
                        writeArguments = { writeStrongBinder(callback) },
                        readResult = {},
                    )
                }
            }
        }
        callbacks.clear()
        service = null
    }

    /**
     * False when nothing is being watched or the appops binder no longer answers a ping.
     */
    @Synchronized
    fun isAlive(): Boolean = runCatching { service?.pingBinder() == true }.getOrDefault(false)
}
