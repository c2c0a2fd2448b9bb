/*
 * Keeps two state flows: the open operation with its per-app modes and runtime grants, and the
 * stage of a single mode change. select resets both and starts refresh. refresh cancels any
 * earlier load, reads the apps of the selected user (or the installed apps when no user is
 * picked), fetches their op states and, when the op needs a runtime permission, asks
 * PackageManager which apps hold it. A change goes through request, then confirm. confirm writes
 * the mode inside a repository write transaction, tells the guard controller on success, turns the
 * outcome into the next dialog state and reloads. requestApp and lastGuardRequested carry the open
 * request's user and guard choice into apply and its retry.
 */
package dev.gallanix.appopsnext.presentation.permissions

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.AdaptiveScopeModeChangeExecutor
import dev.gallanix.appopsnext.appops.AppOpRuntimePermissionCatalog
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeRequest
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_detail.modeChangeStateAfter
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The permission browser: one operation's mode for every app of the user the app list shows, and
 * the change of one app's mode through the confirm / apply / notice flow of the app detail.
 */
class PermissionBrowserViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private companion object {
        /**
         * Source tag for both diagnostic log calls in this class.
         */
        const val LOG_SOURCE = "PermissionBrowser"
    }

    /**
     * The generic getApplication casts, so the app must run as AppOpsNextApplication for the
     * repositories below to be reached.
     */
    private val app = getApplication<AppOpsNextApplication>()
    private val appOpsRepository = app.appOpsRepository
    private val userApps = app.userAppsRepository
    private val settingsRepository = app.userSettingsRepository
    private val diagnosticLog = app.diagnosticLogRepository

    /**
     * Starts from a default PermissionBrowserState, with no operation open; close restores this
     * value.
     */
    private val mutableState = MutableStateFlow(PermissionBrowserState())
    val state: StateFlow<PermissionBrowserState> = mutableState.asStateFlow()

    /**
     * Idle means no dialog. request moves it to Confirming, apply to Applying, and
     * modeChangeStateAfter decides what follows.
     */
    private val mutableModeChangeState = MutableStateFlow<AppOpModeChangeUiState>(AppOpModeChangeUiState.Idle)
    val modeChangeState: StateFlow<AppOpModeChangeUiState> = mutableModeChangeState.asStateFlow()

    /**
     * Holds the running load. refresh, select and close each cancel it before going on.
     */
    private var loadJob: Job? = null
    /** The app of the open request; its user is where the change is written. */
    private var requestApp: InstalledApp? = null
    /**
     * The guard choice of the last apply, reused by requestForeground so that a retry keeps it.
     */
    private var lastGuardRequested = false

    init {
        // Collects for the view model's whole life. A Connected state while failed is set starts
        // refresh, which returns at once when no operation is open.
        viewModelScope.launch {
            // An operation that failed to load while the backend was away is read again once it
            // connects.
            app.privilegedServiceClient.state.collect { state ->
                if (state is PrivilegedServiceState.Connected && mutableState.value.failed) refresh()
            }
        }
    }

    /** Opens [operation] and reads its modes. */
    fun select(operation: String) {
        // Cancelled first so that a slow load of the previous operation stops. The operation check
        // in refresh also drops a result that arrives late.
        loadJob?.cancel()
        // Otherwise a dialog opened for the previous operation would stay open.
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
        // A fresh state drops the previous operation's states and grants, so nothing stale shows
        // while the new load runs.
        mutableState.value = PermissionBrowserState(operation = operation)
        refresh()
    }

    /**
     * Cancels the load and clears both flows. With no operation left, later refresh calls return
     * at once.
     */
    fun close() {
        loadJob?.cancel()
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
        mutableState.value = PermissionBrowserState()
    }

    fun refresh() {
        // Captured once so the result can be matched against the operation that is open when the
        // load ends.
        val operation = mutableState.value.operation ?: return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // failed is cleared at the start, so a retry hides the error while it runs.
            mutableState.update { it.copy(loading = true, failed = false) }
            val loaded = try {
                load(operation)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown, so a cancelled load ends quietly instead of being
                // logged and marked as failed.
                throw cancelled
            } catch (error: Exception) {
                // Any other exception, including the error raised when no op states come back, is
                // logged and becomes null.
                diagnosticLog.error(LOG_SOURCE, "Unable to read the modes of $operation.", error)
                null
            }
            mutableState.update { current ->
                when {
                    // If select opened another operation while this load ran, the result belongs
                    // to the old operation and is dropped.
                    current.operation != operation -> current
                    // Only the flags change here, so states and grants from an earlier successful
                    // load stay in place.
                    loaded == null -> current.copy(loading = false, failed = true)
                    else -> current.copy(
                        states = loaded.first,
                        runtimeGrants = loaded.second,
                        loading = false,
                        failed = false,
                    )
                }
            }
        }
    }

    /** The modes of [operation] and, for an op behind a runtime permission, who holds it. */
    private suspend fun load(operation: String) = run {
        // A null selectedUserId stands for the current user: apps load through
        // installedAppsRepository, and userId falls back to currentUserId.
        val selectedUserId = userApps.selectedUserId.value
        val userId = selectedUserId ?: userApps.currentUserId
        val apps = if (selectedUserId == null) {
            app.installedAppsRepository.loadInstalledApps()
        } else {
            userApps.loadApps(selectedUserId)
        }
        // Every listed app's uid is passed. A null result raises an error, which refresh turns
        // into failed.
        val states = appOpsRepository.opStates(operation, userId, apps.map { it.uid })
            ?: error("No op states for $operation")
        // Null when the operation needs no runtime permission.
        val permission = AppOpRuntimePermissionCatalog.requiredPermission(operation)
        // PackageManager knows the grants of this user's apps only.
        val grants = if (permission == null || selectedUserId != null) {
            // With an empty map no app has a grant entry, so request never marks
            // runtimePermissionDenied.
            emptyMap()
        } else {
            val packageManager = app.packageManager
            // Maps each package name to whether checkPermission returns PERMISSION_GRANTED. If a
            // package name appears twice, the later entry wins.
            apps.associate { installed ->
                installed.packageName to
                    (packageManager.checkPermission(permission, installed.packageName) == PackageManager.PERMISSION_GRANTED)
            }
        }
        // refresh reads this pair as first (the states) and second (the grants).
        states to grants
    }

    /** Asks to confirm [mode] for [app] on the open operation. */
    fun request(app: InstalledApp, mode: AppOpMode) {
        // Returns without a dialog when no operation is open, states are not loaded, the app has
        // no effective state, or its mode was not parsed.
        val current = mutableState.value
        val operation = current.operation ?: return
        val effective = current.states?.effective(app.uid, app.packageName) ?: return
        val original = effective.mode ?: return
        // Kept for apply, which writes the change under this app's userId.
        requestApp = app
        mutableModeChangeState.value = AppOpModeChangeUiState.Confirming(
            AppOpModeChangeRequest(
                packageName = app.packageName,
                uid = app.uid,
                operationName = operation,
                scope = effective.scope,
                originalMode = original,
                requestedMode = mode,
                runtimePermissionDenied = current.runtimeGrants[app.packageName] == false,
            ),
        )
    }

    /** Applies the confirmed change; [guardRequested] asks for a guard rule on the new mode. */
    fun confirm(guardRequested: Boolean) {
        // Only a Confirming state can be confirmed. A second tap during Applying finds no request
        // and does nothing.
        val request = (mutableModeChangeState.value as? AppOpModeChangeUiState.Confirming)?.request ?: return
        apply(request, guardRequested)
    }

    private fun apply(request: AppOpModeChangeRequest, guardRequested: Boolean) {
        // Stored before the write so that requestForeground can repeat the same choice.
        lastGuardRequested = guardRequested
        val userId = requestApp?.userId
        // While Applying, dismiss does nothing and the screen's canEdit is false.
        mutableModeChangeState.value = AppOpModeChangeUiState.Applying(request)
        viewModelScope.launch {
            // The guard controller is given outcome.scope, the scope reported by the executor, not
            // request.scope.
            val outcome = change(request, userId)
            val result = outcome.result
            if (result is AppOpModeChangeResult.Success) {
                // The guard rule is only updated after a successful write.
                app.guardController.onUserChange(
                    packageName = request.packageName,
                    uid = request.uid,
                    operationName = request.operationName,
                    scope = outcome.scope,
                    mode = result.appliedMode,
                    guard = guardRequested,
                )
            }
            // The current settings are read once and passed with the outcome to
            // modeChangeStateAfter, which picks the next dialog state.
            mutableModeChangeState.value = modeChangeStateAfter(
                    request,
                    outcome.result,
                    outcome.denyFallbackAttempted,
                    outcome.permissionFlagApplied,
                    settingsRepository.settings.first(),
                )
            // Only the simple class name of the result is logged, not the modes.
            diagnosticLog.info(
                LOG_SOURCE,
                "Mode change. package=${request.packageName}, operation=${request.operationName}, " +
                    "result=${result.javaClass.simpleName}",
            )
            // Reloads after every attempt, success or failure, so the list shows the stored mode.
            refresh()
        }
    }

    /**
     * Builds an identifier with stable and shell names from the request's name. The adaptive
     * executor then reads, writes and retries from the preferred scope, all within one write
     * transaction.
     */
    private suspend fun change(request: AppOpModeChangeRequest, userId: Int?): AdaptiveScopeModeChangeExecutor.Outcome {
        val operation = AppOpIdentifier(
            stableName = AppOpNames.stableName(request.operationName),
            shellName = AppOpNames.shellName(request.operationName),
        )
        return appOpsRepository.withWriteTransaction { transaction ->
            app.adaptiveScopeModeChangeExecutor.execute(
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
    }

    /**
     * Ignored while Applying, so the dialog cannot close before the outcome arrives.
     */
    fun dismiss() {
        if (mutableModeChangeState.value is AppOpModeChangeUiState.Applying) return
        mutableModeChangeState.value = AppOpModeChangeUiState.Idle
    }

    /** Closes the deny-fallback notice; [dontShowAgain] keeps it from showing again. */
    fun dismissDenyNotice(dontShowAgain: Boolean) {
        // The setting is saved in its own coroutine, so the dialog closes without waiting for the
        // write.
        if (dontShowAgain) viewModelScope.launch { settingsRepository.setSuppressDenyFallbackNotice(true) }
        dismiss()
    }

    /** Closes the permission-flag notice; [dontShowAgain] keeps it from showing again. */
    fun dismissFlagNotice(dontShowAgain: Boolean) {
        if (dontShowAgain) viewModelScope.launch { settingsRepository.setSuppressPermissionFlagNotice(true) }
        dismiss()
    }

    /** Tries the failed change again as FOREGROUND. */
    fun requestForeground() {
        // Works only from a Failure. The failed request is sent again with FOREGROUND as the only
        // change, skipping the confirm step.
        val failure = mutableModeChangeState.value as? AppOpModeChangeUiState.Failure ?: return
        apply(failure.request.copy(requestedMode = AppOpMode.FOREGROUND), lastGuardRequested)
    }
}
