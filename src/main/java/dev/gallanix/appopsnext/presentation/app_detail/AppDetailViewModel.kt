/*
 * Holds one app detail screen's state in three flows: the search query, the load state of the
 * app's op snapshot and the single-op change flow. selectApp stores the app and starts load. load
 * cancels any earlier load, waits for the privileged service to be Connected and then publishes
 * Ready or Failure. A change must go through requestModeChange first, then confirmModeChange,
 * which applies it inside a repository write transaction, records a guard rule on success, picks
 * the follow-up state through modeChangeStateAfter and reloads the list without a spinner. The
 * dismiss methods put the change flow back to Idle, optionally saving a suppress setting first.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import android.app.Application
import android.content.pm.PackageManager
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.AppOpRuntimePermissionCatalog
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.UserUids
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.PackageOpsLoadResult
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * One app's ops and the change of one op's mode: confirm, apply through the adaptive executor,
 * then a failure or a notice.
 */
class AppDetailViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * LOG_SOURCE tags every diagnostic log line this class writes.
     */
    private companion object {
        private const val LOG_SOURCE = "AppDetail"
    }

    /**
     * All collaborators come from the application object, so the Application passed in must be an
     * AppOpsNextApplication.
     */
    private val appOpsRepository = getApplication<AppOpsNextApplication>().appOpsRepository
    private val executor = getApplication<AppOpsNextApplication>().adaptiveScopeModeChangeExecutor
    private val privilegedServiceClient = getApplication<AppOpsNextApplication>().privilegedServiceClient
    private val settingsRepository = getApplication<AppOpsNextApplication>().userSettingsRepository
    private val diagnosticLog = getApplication<AppOpsNextApplication>().diagnosticLogRepository
    private val guardController = getApplication<AppOpsNextApplication>().guardController

    /**
     * Idle until the first selectApp; load then moves it through WaitingForBackend, Loading, Ready
     * or Failure.
     */
    private val mutableUiState = MutableStateFlow<AppDetailUiState>(AppDetailUiState.Idle)
    val uiState: StateFlow<AppDetailUiState> = mutableUiState.asStateFlow()

    /**
     * Kept apart from uiState so a reload does not touch a pending confirmation or notice; it
     * holds at most one request at a time.
     */
    private val mutableModeChangeState = MutableStateFlow<AppOpModeChangeUiState>(AppOpModeChangeUiState.Idle)
    val modeChangeState: StateFlow<AppOpModeChangeUiState> = mutableModeChangeState.asStateFlow()

    /**
     * Only stored and reset here; nothing in this class filters with it.
     */
    private val mutableSearchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = mutableSearchQuery.asStateFlow()

    /**
     * Null until selectApp; refresh, requestModeChange and the post-change reload do nothing
     * without it.
     */
    private var selectedApp: InstalledApp? = null
    /**
     * The running load, kept so the next load can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Switching apps clears the query, so the new app's list starts unfiltered.
     */
    fun selectApp(app: InstalledApp) {
        selectedApp = app
        mutableSearchQuery.value = ""
        load(app, showLoading = true)
    }

    fun updateSearchQuery(query: String) {
        mutableSearchQuery.value = query
    }

    /** Reads the selected app again; nothing happens before an app is selected. */
    fun refresh() {
        selectedApp?.let { load(it, showLoading = true) }
    }

    fun requestModeChange(
        operationName: String,
        scope: AppOpScope,
        fromMode: AppOpMode,
        toMode: AppOpMode,
    ) {
        // With no app selected, the request is dropped and the change state stays as it was.
        val app = selectedApp ?: return
        // A denied runtime permission makes ALLOW and FOREGROUND pointless. PackageManager knows
        // the grants of this user's apps only; another user's grant counts as not denied.
        val permission = AppOpRuntimePermissionCatalog.requiredPermission(operationName)
        // Example: an op with no catalogued permission gets null above, so denied is false without
        // asking PackageManager.
        val denied = permission != null && UserUids.userIdOf(app.uid) == UserUids.userIdOf(Process.myUid()) &&
            getApplication<AppOpsNextApplication>().packageManager
                .checkPermission(permission, app.packageName) != PackageManager.PERMISSION_GRANTED
        // Nothing is applied yet; this state waits for confirmModeChange or dismissModeChange.
        mutableModeChangeState.value = AppOpModeChangeUiState.Confirming(
            AppOpModeChangeRequest(
                packageName = app.packageName,
                uid = app.uid,
                operationName = operationName,
                scope = scope,
                originalMode = fromMode,
                requestedMode = toMode,
                runtimePermissionDenied = denied,
            ),
        )
    }

    /** Applies the confirmed request; [guardRequested] keeps (or drops) a guard rule for it. */
    fun confirmModeChange(guardRequested: Boolean) {
        // Proceeds only from Confirming, so a second confirm after the state has moved to Applying
        // returns without applying twice.
        val request = (mutableModeChangeState.value as? AppOpModeChangeUiState.Confirming)?.request ?: return
        // Published before the coroutine starts, so the row shows progress and every row locks at
        // once.
        mutableModeChangeState.value = AppOpModeChangeUiState.Applying(request)
        viewModelScope.launch {
            try {
                val outcome = applyChange(request)
                val result = outcome.result
                // The guard rule follows only a Success, and it uses the scope and mode the
                // executor reports (outcome.scope and result.appliedMode), not the request's own.
                if (result is AppOpModeChangeResult.Success) {
                    guardController.onUserChange(
                        packageName = request.packageName,
                        uid = request.uid,
                        operationName = request.operationName,
                        scope = outcome.scope,
                        mode = result.appliedMode,
                        guard = guardRequested,
                    )
                }
                // Reads the current settings once to decide whether a notice the user has turned
                // off is skipped.
                mutableModeChangeState.value = modeChangeStateAfter(
                    request,
                    outcome.result,
                    outcome.denyFallbackAttempted,
                    outcome.permissionFlagApplied,
                    settingsRepository.settings.first(),
                )
                diagnosticLog.info(
                    LOG_SOURCE,
                    "Mode change. package=${request.packageName}, operation=${request.operationName}, " +
                        "mode=${request.requestedMode.name}, result=${outcome.result.javaClass.simpleName}",
                )
            } catch (error: CancellationException) {
                // Rethrown so a cancelled viewModelScope stops the coroutine instead of being
                // caught below and handled as a failed change.
                throw error
            } catch (error: Exception) {
                // Any other exception ends the flow at Idle with no dialog; only the log keeps the
                // error.
                diagnosticLog.error(LOG_SOURCE, "Mode change stopped. package=${request.packageName}", error)
                mutableModeChangeState.value = AppOpModeChangeUiState.Idle
            }
            // The list shows what the device holds now, whatever the outcome.
            selectedApp?.takeIf { it.packageName == request.packageName }?.let { load(it, showLoading = false) }
        }
    }

    fun dismissModeChange() {
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
    }

    fun dismissDenyFallbackNotice(dontShowAgain: Boolean) {
        // The setting is saved in its own coroutine; the dialog closes at once without waiting for
        // the write.
        if (dontShowAgain) viewModelScope.launch { settingsRepository.setSuppressDenyFallbackNotice(true) }
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
    }

    fun dismissPermissionFlagNotice(dontShowAgain: Boolean) {
        if (dontShowAgain) viewModelScope.launch { settingsRepository.setSuppressPermissionFlagNotice(true) }
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
    }

    /** After a failed ALLOW, asks to confirm the same op at FOREGROUND instead. */
    fun requestForegroundAlternative() {
        // Works only from a Failure state. The new request starts from the mode the failure
        // reports, or from the old request's original mode when the result has none. It keeps the
        // old request's runtimePermissionDenied flag.
        val failure = mutableModeChangeState.value as? AppOpModeChangeUiState.Failure ?: return
        mutableModeChangeState.value = AppOpModeChangeUiState.Confirming(
            failure.request.copy(
                originalMode = failure.result.originalMode ?: failure.request.originalMode,
                requestedMode = AppOpMode.FOREGROUND,
            ),
        )
    }

    /**
     * Runs the executor inside one repository write transaction and hands it three per-scope
     * callbacks. readMode asks the repository for the current mode, applyRevokedCompat wraps the
     * transaction's revoked-compat write in RevokedCompatRetry, and applyMode writes the requested
     * mode. The op is named by both its stable name and its shell name, and userId is derived from
     * the request's uid.
     */
    private suspend fun applyChange(request: AppOpModeChangeRequest): SingleModeChangeOutcome {
        val userId = UserUids.userIdOf(request.uid)
        val operation = AppOpIdentifier(
            stableName = AppOpNames.stableName(request.operationName),
            shellName = AppOpNames.shellName(request.operationName),
        )
        val outcome = appOpsRepository.withWriteTransaction { transaction ->
            executor.execute(
                packageName = request.packageName,
                uid = request.uid,
                preferredScope = request.scope,
                requestedMode = request.requestedMode,
                readMode = { scope -> appOpsRepository.readMode(request.packageName, operation, scope, userId) },
                applyRevokedCompat = RevokedCompatRetry(operation.stableName) { scope ->
                    transaction.applyRevokedCompat(request.packageName, request.uid, operation, scope, request.requestedMode)
                },
                applyMode = { scope ->
                    transaction.applyMode(request.packageName, operation, scope, request.requestedMode, userId)
                },
            )
        }
        // Only the four fields the caller uses are carried out of the transaction.
        return SingleModeChangeOutcome(outcome.result, outcome.denyFallbackAttempted, outcome.permissionFlagApplied, outcome.scope)
    }

    /** Waits for the privileged backend, then reads; [showLoading] false keeps the list shown. */
    private fun load(app: InstalledApp, showLoading: Boolean) {
        // Cancelling first means an older load can never overwrite the state of a newer one.
        loadJob?.cancel()
        if (showLoading) mutableUiState.value = AppDetailUiState.Loading(app)
        loadJob = viewModelScope.launch {
            // Even with showLoading false, a disconnected backend still switches the screen to
            // WaitingForBackend here.
            if (privilegedServiceClient.state.value !is PrivilegedServiceState.Connected) {
                mutableUiState.value = AppDetailUiState.WaitingForBackend(app)
                // Suspends until the state flow emits Connected; a later load or a cleared
                // ViewModel cancels this wait.
                privilegedServiceClient.state.first { it is PrivilegedServiceState.Connected }
                mutableUiState.value = AppDetailUiState.Loading(app)
            }
            // elapsedRealtime is monotonic, so the logged duration is not skewed by wall-clock
            // changes.
            val startedAt = SystemClock.elapsedRealtime()
            val result = appOpsRepository.loadPackageOps(app.packageName, app.uid, app.userId)
            val durationMs = SystemClock.elapsedRealtime() - startedAt
            // Both outcomes replace the whole ui state and log the package with the duration;
            // Failure keeps the reason for the screen.
            mutableUiState.value = when (result) {
                is PackageOpsLoadResult.Success -> {
                    diagnosticLog.info(
                        LOG_SOURCE,
                        "App ops loaded. package=${app.packageName}, count=${result.snapshot.entries.size}, " +
                            "durationMs=$durationMs",
                    )
                    AppDetailUiState.Ready(app, result.snapshot)
                }
                is PackageOpsLoadResult.Failure -> {
                    diagnosticLog.warning(
                        LOG_SOURCE,
                        "Unable to load app ops. package=${app.packageName}, reason=${result.reason.name}, " +
                            "durationMs=$durationMs",
                    )
                    AppDetailUiState.Failure(app, result.reason)
                }
            }
        }
    }
}
