package dev.gallanix.appopsnext.presentation

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.presentation.app_list.AppListScreen
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.components.MainDestination
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsUiState
import dev.gallanix.appopsnext.presentation.history.HistoryAppStatisticsScreen
import dev.gallanix.appopsnext.presentation.history.HistoryFilter
import dev.gallanix.appopsnext.presentation.history.HistoryOverviewScreen
import dev.gallanix.appopsnext.presentation.history.HistoryTimeRange
import dev.gallanix.appopsnext.presentation.history.HistoryUiState
import dev.gallanix.appopsnext.presentation.history.PermissionHistory
import dev.gallanix.appopsnext.presentation.history.PermissionHistoryDetailScreen
import dev.gallanix.appopsnext.presentation.settings.SettingsScreen
import dev.gallanix.appopsnext.presentation.settings.SettingsUiState
import dev.gallanix.appopsnext.presentation.templates.TemplatesScreen
import dev.gallanix.appopsnext.presentation.templates.TemplatesUiState
import dev.gallanix.appopsnext.settings.AppLanguage
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

import java.time.ZoneId

// Composable content of the currently selected main destination of AppOpsRootScreen.
// Holds every state and callback the destination screens need.
internal class AppOpsDestinationContent(
  private val templatesUiState: TemplatesUiState,
  private val appListUiState: AppListUiState,
  private val batchOperationUiState: BatchOperationUiState,
  private val onAppSearchQueryChange: (String) -> Unit,
  private val onAppSortOrderChange: (AppSortOrder) -> Unit,
  private val onRefreshApps: () -> Unit,
  private val onUserSelected: (Int?) -> Unit,
  private val focusManager: FocusManager,
  private val keyboardController: SoftwareKeyboardController?,
  private val selectedAppDelegate: MutableState<InstalledApp?>,
  private val onAppSelected: (InstalledApp) -> Unit,
  private val onTemplateApplyRequested: (PermissionTemplate, List<InstalledApp>) -> Unit,
  private val permissionTabDelegate: MutableState<Boolean>,
  private val showPermissionInfoDelegate: MutableState<Boolean>,
  private val navigationBar: @Composable () -> Unit,
  private val onCreateTemplate: (String) -> Unit,
  private val onSelectTemplate: (String) -> Unit,
  private val onCloseTemplateEditor: () -> Unit,
  private val onDeleteTemplate: (String) -> Unit,
  private val onTemplateRuleModeChange: (String, AppOpMode) -> Unit,
  private val onTemplateRuleSelectionChange: (List<String>) -> Unit,
  private val onTemplateRuleOrderChange: (List<String>) -> Unit,
  private val onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
  private val onInstantNewAppRulesChange: (Boolean) -> Unit,
  private val selectedHistoryPermission: HistoryPermission?,
  private val historyUiState: HistoryUiState,
  private val effectiveHistoryRange: HistoryTimeRange,
  private val historyTimeRangeDelegate: MutableState<HistoryTimeRange>,
  private val onRefreshHistory: () -> Unit,
  private val selectedHistoryPermissionNameDelegate: MutableState<String?>,
  private val showHistoryAppStatisticsDelegate: MutableState<Boolean>,
  private val historyAppFilterDelegate: MutableState<String?>,
  private val onHistoryPermissionsChanged: (List<String>) -> Unit,
  private val onHistoryPermissionOrderChanged: (List<String>) -> Unit,
  private val settingsUiState: SettingsUiState,
  private val diagnosticsUiState: DiagnosticsUiState,
  private val onHideSystemAppsChange: (Boolean) -> Unit,
  private val showSavedHistoryDelegate: MutableState<Boolean>,
  private val experimentalRouteDelegate: MutableState<String?>,
  private val onCheckForUpdate: () -> Unit,
  private val onAppLanguageChange: (AppLanguage) -> Unit,
  private val onAppThemeChange: (AppTheme) -> Unit,
  private val onShizukuAction: () -> Unit,
  private val onPrivilegedServiceRetry: () -> Unit,
  private val onClearDiagnosticLog: () -> Unit,
  private val onExportBackup: (Uri) -> Unit,
  private val onOpenBackup: (Uri) -> Unit,
  private val onConfirmBackupImport: () -> Unit,
  private val onDismissBackup: () -> Unit,
  private val selectedDestinationDelegate: MutableState<MainDestination>,
  private val permissionSearchQueryDelegate: MutableState<String>,
  private val onPermissionSelected: (String) -> Unit,
) {
  // Runs as the body of the root screen's composable lambda. The caller's MutableState holders are
  // read and written here, so every write from a callback below changes state the root screen
  // owns.
  @Composable
  operator fun invoke() {
      // Reading the state value during composition subscribes to it. Switching destination
      // therefore recomposes this lambda and picks another branch.
      val destination = selectedDestinationDelegate.value
      when (destination) {
        MainDestination.APPS -> {
          val permissionTab = permissionTabDelegate.value
          val templates = templatesUiState.templates
          val appListUiState = this.appListUiState
          val batchOperationUiState = this.batchOperationUiState
          val onAppSearchQueryChange = this.onAppSearchQueryChange
          val onAppSortOrderChange = this.onAppSortOrderChange
          val onRefreshApps = this.onRefreshApps
          val onUserSelected = this.onUserSelected
          // The picker callback is remembered and rebuilt only when the focus manager, keyboard
          // controller, selection holder or outer callback changes. AppListScreen otherwise gets
          // the same instance on each recomposition.
          val onAppSelected = remember(this.focusManager, this.keyboardController, this.selectedAppDelegate, this.onAppSelected) {
            onAppPicked@{ it: InstalledApp ->
              this@AppOpsDestinationContent.focusManager.clearFocus()
              this@AppOpsDestinationContent.keyboardController?.hide()
              this@AppOpsDestinationContent.selectedAppDelegate.value = it
              this@AppOpsDestinationContent.onAppSelected(it)
              Unit
            }
          }
          val onTemplateApplyRequested = this.onTemplateApplyRequested
          val onShowPermissionTab = remember(permissionTabDelegate) {
            onShowPermissionTab@{ it: Boolean ->
              this@AppOpsDestinationContent.permissionTabDelegate.value = it
              Unit
            }
          }
          val onShowPermissionInfo = remember(showPermissionInfoDelegate) {
            onShowPermissionInfo@{
              // This callback only sets the flag to true; the root's PermissionInfoDialog clears
              // it on dismiss.
              this@AppOpsDestinationContent.showPermissionInfoDelegate.value = true
              Unit
            }
          }
          AppListScreen(appListUiState, batchOperationUiState,
              onAppSearchQueryChange, onAppSortOrderChange, onRefreshApps,
              onUserSelected, onAppSelected, templates,
              onTemplateApplyRequested, permissionTab,
              onShowPermissionTab, onShowPermissionInfo,
              {
              AppOpsPermissionSearchContent(this@AppOpsDestinationContent.permissionSearchQueryDelegate,
                  this@AppOpsDestinationContent.focusManager, this@AppOpsDestinationContent.keyboardController,
                  this@AppOpsDestinationContent.onPermissionSelected)
              },
              bottomBar = navigationBar)
        }
        MainDestination.TEMPLATES -> {
          TemplatesScreen(templatesUiState,
              onCreateTemplate, onSelectTemplate,
              onCloseTemplateEditor,
              onDeleteTemplate,
              onTemplateRuleModeChange,
              onTemplateRuleSelectionChange,
              onTemplateRuleOrderChange,
              onAutoApplyNewAppTemplateChange,
              onInstantNewAppRulesChange, bottomBar = navigationBar)
        }
        MainDestination.HISTORY -> {
          val selectedHistoryPermission_1 = selectedHistoryPermission
          // With no selected permission the overview is shown. With one, either the app statistics
          // or the detail screen is shown.
          if (selectedHistoryPermission_1 != null) {
            val showHistoryAppStatistics = showHistoryAppStatisticsDelegate.value
            var filteredHistory: PermissionHistory? = null
            var matchingHistory: PermissionHistory? = null
            if (showHistoryAppStatistics) {
              val historyTimeRange = effectiveHistoryRange
              val permissions = historyUiState.permissions
              // Linear search where the first entry whose permission equals the selection wins.
              // With no match, matchingHistory stays null and filteredHistory is never computed.
              for (history in permissions) {
                if (history.permission == selectedHistoryPermission_1) {
                  matchingHistory = history
                  break
                }
              }
              // The filter runs on every composition of this branch and is not remembered. The
              // current time and system zone are read here, so the range window moves only when
              // this recomposes.
              filteredHistory = matchingHistory?.let {
                HistoryFilter.apply(it, effectiveHistoryRange, historyAppFilterDelegate.value,
                    System.currentTimeMillis(), ZoneId.systemDefault())
              }
              val onBackClick = remember(showHistoryAppStatisticsDelegate) {
                // Clearing the flag returns from statistics to the detail screen for the same
                // permission.
                onBackClick@{ this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = false }
              }
              // Unlike the app-list picker, this callback does not clear focus or hide the
              // keyboard. It only stores the app and forwards it.
              val onAppSelected_1 = remember(selectedAppDelegate, this.onAppSelected) {
                onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedAppDelegate.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }
              }
              // filteredHistory may be null when no entry matches the selected permission.
              HistoryAppStatisticsScreen(selectedHistoryPermission_1, historyTimeRange,
              filteredHistory, onBackClick,
              onAppSelected_1)
            } else {
              val permissions_1 = historyUiState.permissions
              // The detail screen receives the matched history unfiltered, possibly null, together
              // with the current app filter value.
              for (history in permissions_1) {
                if (history.permission == selectedHistoryPermission_1) {
                  matchingHistory = history
                  break
                }
              }
              val historyTimeRange = effectiveHistoryRange
              val onTimeRangeSelected = remember(historyTimeRangeDelegate) {
                // The time range is shared with the overview, so a range picked here stays in
                // effect after going back.
                onTimeRangeSelected@{ it: HistoryTimeRange ->
                    this@AppOpsDestinationContent.historyTimeRangeDelegate.value = it
                    Unit
                }
              }
              val selectedAppFilter = historyAppFilterDelegate.value
              val onAppFilterChange = remember(historyAppFilterDelegate) {
                onAppFilterChange@{ it: String? ->
                    this@AppOpsDestinationContent.historyAppFilterDelegate.value = it
                    Unit
                }
              }
              val onBack = remember(selectedHistoryPermissionNameDelegate) {
                onBack@{
                    // Setting the stored permission name to null is the back action from the
                    // detail screen.
                    this@AppOpsDestinationContent.selectedHistoryPermissionNameDelegate.value = null
                    Unit
                }
              }
              val onOpenAppStatistics = remember(showHistoryAppStatisticsDelegate) {
                // Opening statistics keeps the selected permission and the current app filter.
                onOpenAppStatistics@{ this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = true }
              }
              val onAppSelected_1 = remember(selectedAppDelegate, this.onAppSelected) {
                onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedAppDelegate.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }
              }
              // The loading flag and saveIndividualHistory are taken straight from historyUiState
              // on each composition.
              PermissionHistoryDetailScreen(selectedHistoryPermission_1, matchingHistory,
              historyUiState.isLoading, historyUiState.saveIndividualHistory, historyTimeRange,
              onTimeRangeSelected, selectedAppFilter, onAppFilterChange, onBack,
              onOpenAppStatistics, onAppSelected_1)
            }
          } else {
            val historyUiState_1 = historyUiState
            val historyTimeRange_1 = effectiveHistoryRange
            val onTimeRangeSelected_1 = remember(historyTimeRangeDelegate) {
              // Same range holder as the detail screen's callback, so both views stay on one
              // range.
              onTimeRangeSelected@{ it: HistoryTimeRange -> this@AppOpsDestinationContent.historyTimeRangeDelegate.value = it; Unit }
            }
            val onRefreshHistory = this.onRefreshHistory
            // This group is keyed on all three holders because the callback writes each of them.
            val onHistoryPermissionSelected = remember(selectedHistoryPermissionNameDelegate, showHistoryAppStatisticsDelegate, historyAppFilterDelegate) {
              onPermissionSelected@{ it: HistoryPermission ->
                  this@AppOpsDestinationContent.selectedHistoryPermissionNameDelegate.value = it.shellOperationName
                  this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = false
                  this@AppOpsDestinationContent.historyAppFilterDelegate.value = null
                  Unit
              }
            }
            HistoryOverviewScreen(historyUiState_1,
                historyTimeRange_1, onTimeRangeSelected_1,
                onRefreshHistory,
                onHistoryPermissionSelected,
                onHistoryPermissionsChanged,
                onHistoryPermissionOrderChanged,
                bottomBar = navigationBar)
          }
        }
        MainDestination.SETTINGS -> {
          val onOpenSavedHistory = remember(showSavedHistoryDelegate) {
            // This callback only sets the flag to true; the saved-history screen's back clears it.
            onOpenSavedHistory@{
              this@AppOpsDestinationContent.showSavedHistoryDelegate.value = true
              Unit
            }
          }
          val onOpenExperimental = remember(experimentalRouteDelegate) {
            onOpenExperimental@{
              // The route is stored as a literal string. Whatever reads experimentalRouteDelegate
              // must compare against the same text.
              this@AppOpsDestinationContent.experimentalRouteDelegate.value = "experimental"
              Unit
            }
          }
          SettingsScreen(settingsUiState,
              diagnosticsUiState,
              onHideSystemAppsChange, onOpenSavedHistory,
              onOpenExperimental,
              onCheckForUpdate,
              onAppLanguageChange, onAppThemeChange,
              onShizukuAction,
              onPrivilegedServiceRetry, onClearDiagnosticLog,
              onExportBackup, onOpenBackup,
              onConfirmBackupImport,
              onDismissBackup, bottomBar = navigationBar)
        }
      }
  }
}
