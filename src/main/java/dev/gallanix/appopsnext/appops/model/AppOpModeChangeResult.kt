/*
 * The outcome of one mode change: on success, the original and applied modes; on failure, the
 * phase that failed, the modes read so far, and whether the original mode was put back.
 */
package dev.gallanix.appopsnext.appops.model

import dev.gallanix.appopsnext.appops.command.AppOpMode

sealed interface AppOpModeChangeResult {
    data class Success(
        val originalMode: AppOpMode,
        val appliedMode: AppOpMode,
    ) : AppOpModeChangeResult

    data class Failure(
        val phase: AppOpModeChangePhase,
        val originalMode: AppOpMode?,
        val observedMode: AppOpMode?,
        val restorationStatus: AppOpsRestorationStatus,
    ) : AppOpModeChangeResult
}
