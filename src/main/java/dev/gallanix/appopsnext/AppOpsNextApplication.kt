/*
 * Builds the app's shared objects as lazy singletons and starts long-running work when the process
 * starts. Each property is built on first access, so a property is created when another one reads
 * it. The privileged service client, the app-ops repository and the read capability resolver are
 * built this way, as are the guard, new-app and batch components that use them. Every batch write
 * goes through applyBatchTarget inside one repository write transaction. onCreate starts a
 * collector that resolves read capabilities whenever the backend connects, then starts the new-app
 * coordinator and the guard.
 */
package dev.gallanix.appopsnext

import android.app.Application
import dev.gallanix.appopsnext.appops.AdaptiveScopeModeChangeExecutor
import dev.gallanix.appopsnext.appops.AppOpsReadCapabilities
import dev.gallanix.appopsnext.appops.AppOpsReadProbe
import dev.gallanix.appopsnext.appops.AppOpsRepository
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.RevokedCompatWriteMemory
import dev.gallanix.appopsnext.appops.StructuredAppOpsReads
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.PackageOpsLoadResult
import dev.gallanix.appopsnext.apps.InstalledAppsRepository
import dev.gallanix.appopsnext.apps.UserAppsRepository
import dev.gallanix.appopsnext.batch.BatchAppOpsExecutor
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogRepository
import dev.gallanix.appopsnext.guard.GuardController
import dev.gallanix.appopsnext.guard.GuardNotifier
import dev.gallanix.appopsnext.guard.GuardRepository
import dev.gallanix.appopsnext.history.HistoryArchiveStore
import dev.gallanix.appopsnext.history.HistoryPermissionSettingsRepository
import dev.gallanix.appopsnext.monitor.AppOpsMonitorController
import dev.gallanix.appopsnext.monitor.MonitorTargetsRepository
import dev.gallanix.appopsnext.newapps.NewAppPolicyCoordinator
import dev.gallanix.appopsnext.settings.UserSettingsRepository
import dev.gallanix.appopsnext.shizuku.PrivilegedServiceClient
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.templates.PermissionTemplateRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * Holds the app-wide singletons that view models, services, workers and receivers share.
 */
class AppOpsNextApplication : Application() {
    /** Outlives every screen; work started here ends only with the process. */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kotlin's default lazy is synchronized, so each of these is built once even when services,
     * workers and the UI first touch it from different threads.
     */
    val diagnosticLogRepository by lazy { DiagnosticLogRepository() }
    val userSettingsRepository by lazy { UserSettingsRepository(this) }
    val guardRepository by lazy { GuardRepository(this) }
    val guardNotifier by lazy { GuardNotifier(this) }
    val monitorTargetsRepository by lazy { MonitorTargetsRepository(this) }
    /**
     * Monitor output and saved history both persist as plain files under the app's private files
     * directory.
     */
    val appOpsMonitorController by lazy { AppOpsMonitorController(File(filesDir, "monitor_log.txt")) }
    val permissionTemplateRepository by lazy { PermissionTemplateRepository(this) }
    internal val historyPermissionSettingsRepository by lazy { HistoryPermissionSettingsRepository(this) }
    internal val historyArchiveStore by lazy { HistoryArchiveStore(File(filesDir, "saved_history.txt")) }

    val installedAppsRepository by lazy { InstalledAppsRepository(this) }
    /**
     * The client gets applicationScope, so any coroutines it launches live as long as the process
     * rather than a screen.
     */
    val privilegedServiceClient by lazy { PrivilegedServiceClient(this, applicationScope) }
    val userAppsRepository by lazy { UserAppsRepository(this, privilegedServiceClient) }
    val structuredAppOpsReads: StructuredAppOpsReads by lazy {
        // The failure callback only launches a coroutine, so the caller reporting a failed
        // capability does not wait for invalidate. It reads appOpsReadCapabilities only when
        // called, which lets this property and appOpsReadCapabilities refer to each other without
        // a cycle while either is being built, even though appOpsReadCapabilities takes
        // structuredAppOpsReads.
        StructuredAppOpsReads(packageManager) { capability, error ->
            applicationScope.launch { appOpsReadCapabilities.invalidate(capability, error) }
        }
    }
    /**
     * The repository owns its write mutex, so transactions are serialised only among callers of
     * this one instance.
     */
    val appOpsRepository: AppOpsRepository by lazy { AppOpsRepository(privilegedServiceClient, structuredAppOpsReads) }
    val appOpsReadProbe: AppOpsReadProbe by lazy {
        // The text package read is turned into a nullable snapshot, so the probe sees a failed
        // read as null and never sees the failure reason.
        AppOpsReadProbe(
            structured = structuredAppOpsReads,
            textPackageOps = { packageName, uid ->
                (appOpsRepository.readPackageOpsText(packageName, uid) as? PackageOpsLoadResult.Success)?.snapshot
            },
            textOpStates = { operation, userId -> appOpsRepository.readOpStatesText(operation, userId) },
        )
    }
    val appOpsReadCapabilities: AppOpsReadCapabilities by lazy {
        AppOpsReadCapabilities(this, structuredAppOpsReads, appOpsReadProbe, installedAppsRepository, diagnosticLogRepository)
    }
    /**
     * This single memory instance goes to the mode change executor, the guard and the new-app
     * coordinator, so a REVOKED_COMPAT flag recorded by one is seen by the others.
     */
    val revokedCompatWriteMemory by lazy { RevokedCompatWriteMemory(this) }
    val adaptiveScopeModeChangeExecutor by lazy {
        // packagesForUid lets the executor move a masked package change to the uid scope only when
        // no other package shares that uid.
        AdaptiveScopeModeChangeExecutor(revokedCompatWriteMemory, userAppsRepository::packagesForUid)
    }
    val guardController by lazy {
        GuardController(
            this,
            guardRepository,
            appOpsRepository,
            privilegedServiceClient,
            diagnosticLogRepository,
            applicationScope,
            revokedCompatWriteMemory,
            guardNotifier,
        )
    }
    /**
     * Every batch target goes through applyBatchTarget, which runs the whole read, write, verify
     * and restore cycle for that target.
     */
    val batchAppOpsExecutor by lazy { BatchAppOpsExecutor(::applyBatchTarget) }
    val newAppPolicyCoordinator by lazy {
        NewAppPolicyCoordinator(
            this,
            permissionTemplateRepository,
            userSettingsRepository,
            appOpsRepository,
            privilegedServiceClient,
            diagnosticLogRepository,
            applicationScope,
            revokedCompatWriteMemory,
        )
    }

    /** Decides binder or text reads each time the privileged backend connects. */
    fun resolveAppOpsReadsOnConnect() {
        applicationScope.launch {
            // filterIsInstance passes every Connected value, so each reconnect calls resolve
            // again; the collection stops only with the process or if the state flow completes.
            privilegedServiceClient.state
                .filterIsInstance<PrivilegedServiceState.Connected>()
                .collect { appOpsReadCapabilities.resolve() }
        }
    }

    /**
     * The transaction lock is held across the whole adaptive change, so no other write can slip in
     * between reading the original mode, applying, verifying and restoring it. Both the stable and
     * the shell name come from the target's stable operation name.
     */
    private suspend fun applyBatchTarget(target: BatchOperationTarget): AppOpModeChangeResult =
        appOpsRepository.withWriteTransaction { transaction ->
            val operation = AppOpIdentifier(
                stableName = AppOpNames.stableName(target.stableOperationName),
                shellName = AppOpNames.shellName(target.stableOperationName),
            )
            // Only the change result is returned; the outcome's final scope and its fallback and
            // flag markers are dropped here.
            adaptiveScopeModeChangeExecutor.execute(
                packageName = target.packageName,
                uid = target.uid,
                preferredScope = target.preferredScope,
                requestedMode = target.requestedMode,
                readMode = { scope -> appOpsRepository.readMode(target.packageName, operation, scope, target.userId) },
                applyRevokedCompat = RevokedCompatRetry(target.stableOperationName) { scope ->
                    transaction.applyRevokedCompat(target.packageName, target.uid, operation, scope, target.requestedMode)
                },
                applyMode = { scope ->
                    transaction.applyMode(target.packageName, operation, scope, target.requestedMode, target.userId)
                },
            ).result
        }

    override fun onCreate() {
        super.onCreate()
        resolveAppOpsReadsOnConnect()
        // Reading these two properties builds them at process start, and with them the repository
        // and privileged client, instead of waiting for a screen to use them first.
        newAppPolicyCoordinator.start()
        guardController.start()
    }
}
