/*
 * On creation the service goes foreground with a status notification. It then pairs the guard
 * rules with the privileged service's connection state, and for each new pair it updates the rule
 * count in the notification and, when connected, calls the mode watch again with the op codes of
 * the rules. Each reported change is passed to the guard controller and starts a realtime check
 * for that one op. onDestroy stops the watch and cancels the scope.
 */
package dev.gallanix.appopsnext.guard

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.monitor.AppOpCodes
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The realtime guard: a foreground service that watches the mode of every guarded op and checks
 * the rules of an op each time the system reports a change to it.
 */
class GuardWatchService : Service() {
    /**
     * SupervisorJob keeps one failing check from cancelling the collector or the other checks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val watch = GuardModeWatch()
    private val app get() = application as AppOpsNextApplication

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called straight away in onCreate, as startForegroundService requires; the count shows 0
        // until the rules arrive.
        startForeground(GuardNotifier.NOTIFICATION_STATUS, app.guardNotifier.watchingNotification(0))
        // Pairs are compared whole, so a state change that keeps both the rules and the connected
        // flag emits nothing.
        scope.launch {
            // Registrations go through the privileged service's identity, so they are made again
            // whenever it (re)connects or the guarded ops change.
            combine(app.guardRepository.rules, app.privilegedServiceClient.state) { rules, state ->
                rules to (state is PrivilegedServiceState.Connected)
            }.distinctUntilChanged().collect { (rules, connected) ->
                getSystemService(NotificationManager::class.java)!!
                    .notify(GuardNotifier.NOTIFICATION_STATUS, app.guardNotifier.watchingNotification(rules.size))
                if (!connected) return@collect
                // Rules whose op has no known code are left out, and toSet merges rules on the
                // same op.
                val codes = rules.mapNotNull { AppOpCodes.code(AppOpNames.shellName(it.stableOperationName)) }.toSet()
                // A failed registration is only logged; the next change of rules or connection
                // makes another attempt.
                runCatching { watch.watch(codes) { _, op, _ -> onModeChanged(op) } }
                    .onFailure { app.diagnosticLogRepository.warning(LOG_SOURCE, "Mode watch failed. ${it.javaClass.simpleName}") }
            }
        }
    }

    override fun onDestroy() {
        watch.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Ops with no shell name are dropped after the callback is noted; the check runs in the
     * service scope, so this method returns without waiting for it.
     */
    private fun onModeChanged(op: Int) {
        app.guardController.onModeCallback()
        val operation = AppOpCodes.shellName(op)?.let(AppOpNames::stableName) ?: return
        scope.launch { app.guardController.runCheckIfEnabled("realtime", setOf(operation)) }
    }

    companion object {
        private const val LOG_SOURCE = "Guard"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, GuardWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GuardWatchService::class.java))
        }
    }
}
