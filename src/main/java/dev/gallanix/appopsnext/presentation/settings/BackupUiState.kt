/*
 * Backup screen states: idle, working, preview shown, rejected with an optional problem, or
 * finished with an outcome.
 */
package dev.gallanix.appopsnext.presentation.settings

import dev.gallanix.appopsnext.backup.BackupPreview
import dev.gallanix.appopsnext.backup.BackupProblem

sealed interface BackupUiState {
    data object Idle : BackupUiState
    data object Working : BackupUiState
    data class Preview(val preview: BackupPreview) : BackupUiState
    data class Rejected(val problem: BackupProblem?) : BackupUiState
    data class Finished(val outcome: BackupOutcome) : BackupUiState
}
