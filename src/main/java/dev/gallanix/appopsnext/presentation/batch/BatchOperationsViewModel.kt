/*
 * Drives the batch sheet through the Idle, Confirming, Running and Finished states, exposed as one
 * StateFlow. The request methods turn their input into a list of targets, built from a template
 * over several apps, from a caller's list, or from several ops of one app, and move to Confirming.
 * confirm hands those targets to the application's batch executor and republishes Running as
 * progress arrives. It then passes the successful changes to the guard repository and ends in
 * Finished with the report. dismiss returns to Idle except while a batch is running.
 */
package dev.gallanix.appopsnext.presentation.batch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.guard.GuardRule
import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs many mode changes as one batch: a request is confirmed first, then every target is written
 * in turn and the report lists each target's result.
 */
class BatchOperationsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private companion object {
        const val LOG_SOURCE = "Batch"
    }

    private val app = getApplication<AppOpsNextApplication>()
    private val diagnosticLog = app.diagnosticLogRepository

    private val mutableUiState = MutableStateFlow<BatchOperationUiState>(BatchOperationUiState.Idle)
    val uiState: StateFlow<BatchOperationUiState> = mutableUiState.asStateFlow()

    /** Every rule of [template] for every app; a template without rules asks nothing. */
    fun requestTemplateApplication(template: PermissionTemplate, apps: List<InstalledApp>) {
        // Builds every app-by-rule pair, for example 3 apps and 4 rules give 12 targets. No apps
        // or no rules give an empty list, which request ignores.
        val targets = apps.flatMap { installed ->
            template.rules.map { rule ->
                BatchOperationTarget(
                    packageName = installed.packageName,
                    appLabel = installed.label,
                    uid = installed.uid,
                    stableOperationName = rule.stableOperationName,
                    preferredScope = rule.scope,
                    requestedMode = rule.mode,
                    userId = installed.userId,
                )
            }
        }
        // The built-in template shows its localized title instead of its stored name.
        val name = if (NewAppPolicyTemplate.isBuiltIn(template.id)) {
            app.getString(R.string.template_new_app_policy_title)
        } else {
            template.name
        }
        request(app.getString(R.string.batch_confirm_template, name), targets)
    }

    fun requestOperationBatch(title: String, targets: List<BatchOperationTarget>) {
        request(title, targets)
    }

    /** One [mode] for several operations of one app. */
    fun requestPermissionBatch(app: InstalledApp, selections: List<PermissionBatchSelection>, mode: AppOpMode) {
        // Each selection's operation name is converted to the stable form the target holds, and
        // all targets share the one app and mode.
        val targets = selections.map { selection ->
            BatchOperationTarget(
                packageName = app.packageName,
                appLabel = app.label,
                uid = app.uid,
                stableOperationName = AppOpNames.stableName(selection.operationName),
                preferredScope = selection.scope,
                requestedMode = mode,
                userId = app.userId,
            )
        }
        request(app.label, targets)
    }

    private fun request(title: String, targets: List<BatchOperationTarget>) {
        // A running batch keeps its sheet until it has finished.
        if (targets.isEmpty() || mutableUiState.value is BatchOperationUiState.Running) return
        // Replaces any earlier Confirming or Finished state. For example, 2 apps by 3 rules give 6
        // targets, 3 distinct operations and 2 affected packages.
        mutableUiState.value = BatchOperationUiState.Confirming(
            BatchOperationRequest(
                title = title,
                targetCount = targets.size,
                operationCount = targets.map { it.stableOperationName }.distinct().size,
                targets = targets,
                affectedPackages = targets.map { it.packageName }.distinct(),
                offerGuard = true,
            ),
        )
    }

    /** Runs the confirmed request; with [guard], the changed modes also become guard rules. */
    fun confirm(guard: Boolean) {
        // Only a pending confirmation can start a run. A second tap after Running is set finds no
        // Confirming state and returns, so a request never runs twice.
        val request = (mutableUiState.value as? BatchOperationUiState.Confirming)?.request ?: return
        // Running is set before the coroutine starts, so the sheet switches at once and both
        // request and dismiss are already blocked.
        mutableUiState.value = BatchOperationUiState.Running(request, 0)
        viewModelScope.launch {
            diagnosticLog.info(LOG_SOURCE, "Batch started. targets=${request.targetCount}")
            // Each progress callback publishes a new Running state with the completed count. The
            // executor's second argument is unused.
            val report = app.batchAppOpsExecutor.execute(request.title, request.targets) { completed, _ ->
                mutableUiState.value = BatchOperationUiState.Running(request, completed)
            }
            // Rules that already guard a changed op follow the new mode; new rules only on request.
            val changed = report.results.mapNotNull { item ->
                val success = item.result as? AppOpModeChangeResult.Success ?: return@mapNotNull null
                GuardRule(
                    packageName = item.target.packageName,
                    uid = item.target.uid,
                    stableOperationName = item.target.stableOperationName,
                    scope = item.target.preferredScope,
                    expectedMode = success.appliedMode,
                    autoRestore = false,
                )
            }
            // Failed targets are left out, so only modes the executor reports as applied reach the
            // guard rules.
            app.guardRepository.applyBatch(changed, guardNew = guard)
            diagnosticLog.info(
                LOG_SOURCE,
                "Batch finished. succeeded=${report.successCount}, failed=${report.failureCount}",
            )
            mutableUiState.value = BatchOperationUiState.Finished(report)
        }
    }

    /**
     * Ignored while a batch runs, since the running sheet cannot be closed. Otherwise it clears a
     * Confirming or Finished state.
     */
    fun dismiss() {
        if (mutableUiState.value is BatchOperationUiState.Running) return
        mutableUiState.value = BatchOperationUiState.Idle
    }
}
