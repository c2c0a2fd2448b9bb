package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import dev.gallanix.appopsnext.history.model.HistoryPermission

/**
 * permissions follow the user's order. failureReason is set only when every read of the last
 * refresh failed; partialFailureCount counts the failed reads when some succeeded.
 */
data class HistoryUiState(
    val permissions: List<PermissionHistory> = emptyList(),
    val availablePermissions: List<HistoryPermission> = emptyList(),
    val isLoading: Boolean = false,
    val saveIndividualHistory: Boolean = false,
    val partialFailureCount: Int = 0,
    val failureReason: AppOpHistoryFailureReason? = null,
    val updatedAtMillis: Long? = null,
)
