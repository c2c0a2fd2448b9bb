package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.settings.UserSettings

/**
 * The single-op mode change flow: confirm, apply, then a failure or a notice, back to Idle.
 * Shared by the app detail screen and the permission browser.
 */
sealed interface AppOpModeChangeUiState {
    data object Idle : AppOpModeChangeUiState

    data class Confirming(
        val request: AppOpModeChangeRequest,
    ) : AppOpModeChangeUiState

    data class Applying(
        val request: AppOpModeChangeRequest,
    ) : AppOpModeChangeUiState

    data class Failure(
        val request: AppOpModeChangeRequest,
        val result: AppOpModeChangeResult.Failure,
        val denyFallbackAttempted: Boolean,
        val runtimePermissionManaged: Boolean,
    ) : AppOpModeChangeUiState

    data class DenyFallbackApplied(
        val request: AppOpModeChangeRequest,
    ) : AppOpModeChangeUiState

    data class PermissionFlagApplied(
        val request: AppOpModeChangeRequest,
        val denyFallbackAttempted: Boolean,
    ) : AppOpModeChangeUiState
}

/** What follows an applied [request]: its failure, else the notice that the user has not turned off. */
internal fun modeChangeStateAfter(
    request: AppOpModeChangeRequest,
    result: AppOpModeChangeResult,
    denyFallbackAttempted: Boolean,
    permissionFlagApplied: Boolean,
    settings: UserSettings,
): AppOpModeChangeUiState =
    when {
        result is AppOpModeChangeResult.Failure -> AppOpModeChangeUiState.Failure(
            request = request,
            result = result,
            denyFallbackAttempted = denyFallbackAttempted,
            // The permission flag was tried and the platform still put the mode back: the runtime
            // permission decides this op.
            runtimePermissionManaged = permissionFlagApplied,
        )
        denyFallbackAttempted && !settings.suppressDenyFallbackNotice ->
            AppOpModeChangeUiState.DenyFallbackApplied(request)
        permissionFlagApplied && !settings.suppressPermissionFlagNotice ->
            AppOpModeChangeUiState.PermissionFlagApplied(request, denyFallbackAttempted)
        else -> AppOpModeChangeUiState.Idle
    }
