/*
 * Keeps app-op modes at the values that guard rules expect, by watching the stored guard mode and
 * rules and restoring any mode that has drifted. start() turns mode and rule changes into either
 * an hourly WorkManager job or the realtime watch service, and runs checks when the privileged
 * backend connects. runCheck serializes checks, hands the rules to GuardChecker with this class's
 * readMode and restore as callbacks, then saves, notifies and signals restores in that order.
 * Restores go through one write transaction and the adaptive scope executor, and process-wide
 * counters feed the check log line.
 */
package dev.gallanix.appopsnext.guard

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import dev.gallanix.appopsnext.appops.AdaptiveScopeModeChangeExecutor
import dev.gallanix.appopsnext.appops.AppOpsRepository
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.RevokedCompatWriteMemory
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogRepository
import dev.gallanix.appopsnext.newapps.workManager
import dev.gallanix.appopsnext.shizuku.PrivilegedServiceClient
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Schedules guard checks, applies the guard mode and restores app-op modes that drifted
 * from their guarded value.
 */
class GuardController(
    private val context: Context,
    private val repository: GuardRepository,
    internal val appOpsRepository: AppOpsRepository,
    private val privilegedServiceClient: PrivilegedServiceClient,
    private val diagnosticLog: DiagnosticLogRepository,
    private val scope: CoroutineScope,
    writeMemory: RevokedCompatWriteMemory,
    private val notifier: GuardNotifier = GuardNotifier(context)
) {
    /**
     * Maps a uid to its packages through PackageManager, so a uid with no packages yields an empty
     * list instead of null.
     */
    private val adaptiveScopeExecutor = AdaptiveScopeModeChangeExecutor(writeMemory) { uid ->
        context.packageManager.getPackagesForUid(uid.toInt())?.toList().orEmpty()
    }
    /**
     * The checker reaches the system only through these two references, so every read and write
     * during a check gets the reconnect handling below.
     */
    private val checker = GuardChecker(
        readMode = ::readMode,
        restore = ::restore
    )
    /**
     * Serializes runCheck, so checks started by a connect, a foreground event, the worker or a
     * callback never read, restore or save at the same time.
     */
    private val checkMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * With no replay and a one-slot buffer, tryEmit never suspends. A restore signal that arrives
     * while a slow collector still holds the last one is dropped, and late subscribers see no past
     * signals.
     */
    private val mutableRestores = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val restores: kotlinx.coroutines.flow.SharedFlow<Unit> = mutableRestores.asSharedFlow()
    /**
     * These counters cover the whole process lifetime and are never reset here, so the log shows
     * running totals.
     */
    private val checkCount = java.util.concurrent.atomic.AtomicLong()
    private val checkMillis = java.util.concurrent.atomic.AtomicLong()
    private val callbackCount = java.util.concurrent.atomic.AtomicLong()

    fun start() {
        scope.launch {
            // Empty rules force OFF, so no job or service runs without rules. Because the pair is
            // de-duplicated, going from 1 to 2 rules in REALTIME does not re-apply the mode, but
            // going from 0 to 1 does.
            combine(repository.mode, repository.rules) { mode, rules -> mode to rules.isNotEmpty() }
                .distinctUntilChanged()
                .collect { (mode, hasRules) -> applyMode(if (hasRules) mode else GuardMode.OFF) }
        }
        scope.launch {
            privilegedServiceClient.state
                .filterIsInstance<PrivilegedServiceState.Connected>()
                .collect {
                    // Each new Connected state triggers a fresh check, since modes may have
                    // changed while the backend was away.
                    runCheckIfEnabled("backend_connected")
                }
        }
    }

    fun onAppForeground() {
        scope.launch {
            // In realtime mode with rules, try to start the watcher service again.
            if (repository.mode.first() == GuardMode.REALTIME && repository.rules.first().isNotEmpty()) {
                // Failures to start the service are ignored here, and the check below still runs.
                runCatching { GuardWatchService.start(context) }
            }
            runCheckIfEnabled("app_foreground")
        }
    }

    /** Counts AppOps mode callbacks for the check diagnostics. */
    fun onModeCallback() {
        callbackCount.incrementAndGet()
    }

    /** Runs a check unless the guard mode is off. */
    suspend fun runCheckIfEnabled(
        trigger: String,
        operations: Set<String>? = null
    ) {
        // Only the mode is tested here. runCheck itself returns null when no rule matches.
        if (repository.mode.first() == GuardMode.OFF) return
        runCheck(trigger, operations)
    }

    suspend fun runCheck(
        trigger: String,
        operations: Set<String>? = null
    ): GuardChecker.Result? = checkMutex.withLock {
        // A null operations set keeps every rule, because null != false is true. Otherwise only
        // rules whose stable name is in the set are kept.
        val rules = repository.rules.first().filter { rule ->
            operations?.contains(rule.stableOperationName) != false
        }
        if (rules.isEmpty()) return@withLock null
        val started = android.os.SystemClock.elapsedRealtime()
        val result = try {
            checker.check(rules, repository.states())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnosticLog.error(LOG_SOURCE, "Guard check failed. trigger=$trigger", cause)
            return@withLock null
        }
        // Save the check before notifying and signalling restores.
        repository.saveCheck(result.states, result.events)
        notifier.notifyEvents(result.events)
        // The restore signal is sent only when at least one rule was actually restored.
        if (result.events.any { it.kind == GuardEventKind.RESTORED }) {
            mutableRestores.tryEmit(Unit)
        }
        val elapsed = android.os.SystemClock.elapsedRealtime() - started
        val checks = checkCount.incrementAndGet()
        // Example: two checks of 12 and 30 ms give processChecks=2 and processMillis=42.
        val totalMillis = checkMillis.addAndGet(elapsed)
        val callbacks = callbackCount.get()
        diagnosticLog.info(
            LOG_SOURCE,
            "Guard check. trigger=$trigger, rules=${rules.size}, events=${result.events.size}, " +
                "readFailures=${result.readFailures}, millis=$elapsed, " +
                "processChecks=$checks, processMillis=$totalMillis, processCallbacks=$callbacks"
        )
        result
    }

    /** Replaces the guard rule for a user change; no rule is kept when [guard] is false. */
    suspend fun onUserChange(
        packageName: String,
        uid: Int,
        operationName: String,
        scope: AppOpScope,
        mode: AppOpMode,
        guard: Boolean
    ) {
        // Normalizes the name so that rules for the same operation share one key, whichever name
        // form the caller passed.
        val operation = AppOpNames.stableName(operationName)
        // The lambda receives the existing rules for this package and operation, and returning
        // null removes them. autoRestore is kept if any existing rule had it, so re-guarding a
        // mode keeps that choice.
        repository.replaceSetting(packageName, operation) { existing ->
            if (!guard) null else {
                GuardRule(
                    packageName = packageName,
                    uid = uid,
                    stableOperationName = operation,
                    scope = scope,
                    expectedMode = mode,
                    autoRestore = existing.any(GuardRule::autoRestore)
                )
            }
        }
    }

    /**
     * KEEP leaves an already scheduled hourly job untouched, so re-applying PERIODIC does not
     * reset its timing. Every other mode cancels the job by the same WORK_NAME. The service starts
     * only for REALTIME, and a failed start is logged as a warning instead of thrown.
     */
    private fun applyMode(mode: GuardMode) {
        val workManager = workManager(context)
        if (mode == GuardMode.PERIODIC) {
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<GuardWorker>(1, TimeUnit.HOURS).build()
            )
        } else {
            workManager.cancelUniqueWork(WORK_NAME)
        }

        if (mode == GuardMode.REALTIME) {
            runCatching { GuardWatchService.start(context) }
                .onFailure { cause ->
                    diagnosticLog.warning(
                        LOG_SOURCE,
                        "Realtime guard not started from the background. ${cause.javaClass.simpleName}"
                    )
                }
        } else {
            GuardWatchService.stop(context)
        }
        diagnosticLog.info(LOG_SOURCE, "Guard mode applied. mode=${mode.name}")
    }

    /**
     * Tries one read, and on null reconnects and reads once more. It returns null only if the
     * reconnect fails or the second read is also null.
     */
    private suspend fun readMode(rule: GuardRule): AppOpMode? {
        val identifier = rule.identifier()
        appOpsRepository.readMode(rule.packageName, identifier, rule.scope)?.let { return it }
        // Reconnect the privileged service and read once more.
        if (!privilegedServiceClient.ensureConnected()) return null
        return appOpsRepository.readMode(rule.packageName, identifier, rule.scope)
    }

    /**
     * Writes nothing and reports false when the backend cannot be reached. Otherwise the executor
     * gets the rule's preferred scope, a per-scope read, a revoked-compat retry and a plain apply,
     * all inside one write transaction.
     */
    private suspend fun restore(rule: GuardRule): Boolean {
        if (!privilegedServiceClient.ensureConnected()) return false
        val identifier = rule.identifier()
        val result = appOpsRepository.withWriteTransaction { transaction ->
            adaptiveScopeExecutor.execute(
                packageName = rule.packageName,
                uid = rule.uid,
                preferredScope = rule.scope,
                requestedMode = rule.expectedMode,
                readMode = { scope ->
                    appOpsRepository.readMode(rule.packageName, identifier, scope)
                },
                applyRevokedCompat = RevokedCompatRetry(rule.stableOperationName) { scope ->
                    transaction.applyRevokedCompat(
                        packageName = rule.packageName,
                        uid = rule.uid,
                        operation = identifier,
                        scope = scope,
                        intendedMode = rule.expectedMode
                    )
                }
            ) { scope ->
                transaction.applyMode(rule.packageName, identifier, scope, rule.expectedMode)
            }
        }
        diagnosticLog.info(
            LOG_SOURCE,
            "Guard restore. package=${rule.packageName}, operation=${rule.stableOperationName}, " +
                "result=${result.result.javaClass.simpleName}"
        )
        // Any result other than Success counts as not restored, although it is still logged above.
        return result.result is AppOpModeChangeResult.Success
    }

    /**
     * Pairs the stored stable name with its shell name, so reads and writes address the operation
     * in both forms.
     */
    private fun GuardRule.identifier(): AppOpIdentifier = AppOpIdentifier(
        stableName = stableOperationName,
        shellName = AppOpNames.shellName(stableOperationName)
    )

    private companion object {
        const val LOG_SOURCE = "Guard"
        // The same unique name is used for enqueueing and cancelling, so at most one periodic
        // guard job exists.
        const val WORK_NAME = "guard_periodic_check"
    }
}
