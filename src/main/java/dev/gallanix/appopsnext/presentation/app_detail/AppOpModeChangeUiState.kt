package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult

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
