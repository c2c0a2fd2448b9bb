/*
 * Models the app detail screen as exactly one of five states: every state except Idle carries the
 * InstalledApp, Ready adds its app-ops snapshot, and Failure adds the reason reading failed.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpsReadFailureReason
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot
import dev.gallanix.appopsnext.apps.model.InstalledApp

sealed interface AppDetailUiState {
    data object Idle : AppDetailUiState

    data class Loading(
        val app: InstalledApp,
    ) : AppDetailUiState

    data class WaitingForBackend(
        val app: InstalledApp,
    ) : AppDetailUiState

    data class Ready(
        val app: InstalledApp,
        val snapshot: PackageOpsSnapshot,
    ) : AppDetailUiState

    data class Failure(
        val app: InstalledApp,
        val reason: AppOpsReadFailureReason,
    ) : AppDetailUiState
}
