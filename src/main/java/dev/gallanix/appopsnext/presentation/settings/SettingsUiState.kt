/*
 * Holds one immutable snapshot of everything the settings screen shows. The defaults stand until
 * the view model fills them in, and the view model changes the state only by copying it with new
 * values into its state flow.
 */
package dev.gallanix.appopsnext.presentation.settings

import dev.gallanix.appopsnext.settings.AppLanguage
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.update.UpdateState

data class SettingsUiState(
    val hideSystemApps: Boolean = false,
    val appLanguage: AppLanguage = AppLanguage.SYSTEM,
    /** Whether the UI shows English, after the app language and, for SYSTEM, the device language. */
    val isEnglishUi: Boolean = false,
    val appTheme: AppTheme = AppTheme.SYSTEM,
    val appVersion: String = "",
    val updateState: UpdateState = UpdateState.Idle,
    val backupProgress: BackupUiState = BackupUiState.Idle,
    val saveIndividualHistory: Boolean = false,
    val savedHistoryOperations: Set<String> = emptySet(),
    val savedHistory: SavedHistorySummary = SavedHistorySummary(),
)
