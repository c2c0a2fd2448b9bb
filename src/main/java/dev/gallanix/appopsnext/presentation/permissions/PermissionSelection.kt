/*
 * Turns the selected packages into batch targets for one operation. Apps are kept by package name,
 * each is looked up in the parsed states, and only those with a known mode become targets,
 * carrying that state's scope.
 */
package dev.gallanix.appopsnext.presentation.permissions

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.parser.OpStates
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget

/**
 * Apps whose effective mode is null are dropped, so the result can be shorter than the selection.
 * Selected names that match no app add nothing.
 */
fun permissionBatchTargets(
    apps: List<InstalledApp>,
    states: OpStates,
    selectedPackages: Set<String>,
    operation: String,
    requestedMode: AppOpMode,
): List<BatchOperationTarget> =
    apps
        .filter { it.packageName in selectedPackages }
        .mapNotNull { app ->
            val state = states.effective(app.uid, app.packageName)
            state.mode?.let {
                BatchOperationTarget(
                    packageName = app.packageName,
                    appLabel = app.label,
                    uid = app.uid,
                    stableOperationName = AppOpNames.stableName(operation),
                    preferredScope = state.scope,
                    requestedMode = requestedMode,
                    userId = app.userId,
                )
            }
        }
