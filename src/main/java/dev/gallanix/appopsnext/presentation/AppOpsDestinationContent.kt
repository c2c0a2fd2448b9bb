/*
 * Shows one of four main screens (apps, templates, history or settings), chosen by
 * selectedDestination, and passes in the UI states and callbacks given at construction. The
 * MutableState holders shared with the caller are written only through small remembered lambdas,
 * which keep a stable identity across recompositions. The history destination has three views. The
 * overview shows when no permission is selected, the detail view shows otherwise, and the per-app
 * statistics view shows when showHistoryAppStatistics is true. The instance must be invoked from a
 * composable context, and it renders whatever state values it was built with.
 */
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
  private val selectedApp: MutableState<InstalledApp?>,
  private val onAppSelected: (InstalledApp) -> Unit,
  private val onTemplateApplyRequested: (PermissionTemplate, List<InstalledApp>) -> Unit,
  private val permissionTab: MutableState<Boolean>,
  private val showPermissionInfo: MutableState<Boolean>,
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
  private val historyTimeRange: MutableState<HistoryTimeRange>,
  private val onRefreshHistory: () -> Unit,
  private val selectedHistoryPermissionName: MutableState<String?>,
  private val showHistoryAppStatistics: MutableState<Boolean>,
  private val historyAppFilter: MutableState<String?>,
  private val onHistoryPermissionsChanged: (List<String>) -> Unit,
  private val onHistoryPermissionOrderChanged: (List<String>) -> Unit,
  private val settingsUiState: SettingsUiState,
  private val diagnosticsUiState: DiagnosticsUiState,
  private val onHideSystemAppsChange: (Boolean) -> Unit,
  private val showSavedHistory: MutableState<Boolean>,
  private val experimentalRoute: MutableState<String?>,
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
  private val selectedDestination: MutableState<MainDestination>,
  private val permissionSearchQuery: MutableState<String>,
  private val onPermissionSelected: (String) -> Unit,
) {
  // Declared as an operator so the caller can use an instance like a composable function, for
  // example content(). Each branch reads the states it needs during composition, so later writes
  // to those states trigger recomposition.
  @Composable
  operator fun invoke() {
      // Reading .value here subscribes this composition to the destination. Setting
      // selectedDestination elsewhere recomposes this code and swaps the screen.
      val destination = selectedDestination.value
      when (destination) {
        MainDestination.APPS -> {
          // The tab flag is unwrapped to a plain Boolean for AppListScreen. The screen changes it
          // only through onShowPermissionTab below.
          val permissionTab = this.permissionTab.value
          val templates = templatesUiState.templates
          // Keyed on all four captured values, so the lambda is rebuilt only when one of them
          // changes. Inside, focus is cleared and the keyboard hidden first. selectedApp is then
          // set before the outer callback runs, so that callback already sees the new selection.
          val onAppSelected = remember(this.focusManager, this.keyboardController, this.selectedApp, this.onAppSelected) {
            onAppPicked@{ it: InstalledApp ->
              this@AppOpsDestinationContent.focusManager.clearFocus()
              // keyboardController may be null, and the safe call then skips hiding without
              // failing.
              this@AppOpsDestinationContent.keyboardController?.hide()
              this@AppOpsDestinationContent.selectedApp.value = it
              this@AppOpsDestinationContent.onAppSelected(it)
              Unit
            }
          }
          val onShowPermissionTab = remember(this.permissionTab) {
            onShowPermissionTab@{ it: Boolean ->
              this@AppOpsDestinationContent.permissionTab.value = it
              Unit
            }
          }
          val onShowPermissionInfo = remember(showPermissionInfo) {
            onShowPermissionInfo@{
              // This callback only sets the flag to true; the root's PermissionInfoDialog clears
              // it on dismiss.
              this@AppOpsDestinationContent.showPermissionInfo.value = true
              Unit
            }
          }
          AppListScreen(appListUiState, batchOperationUiState,
              onAppSearchQueryChange, onAppSortOrderChange, onRefreshApps,
              onUserSelected, onAppSelected, templates,
              onTemplateApplyRequested, permissionTab,
              onShowPermissionTab, onShowPermissionInfo,
              {
              // Slot content for the permission search. It shares permissionSearchQuery,
              // focusManager and keyboardController with the rest of the apps screen.
              AppOpsPermissionSearchContent(this@AppOpsDestinationContent.permissionSearchQuery,
                  this@AppOpsDestinationContent.focusManager, this@AppOpsDestinationContent.keyboardController,
                  this@AppOpsDestinationContent.onPermissionSelected)
              },
              bottomBar = navigationBar)
        }
        MainDestination.TEMPLATES -> {
          // Pure passthrough: template state and every template callback go straight to the
          // screen, with the shared navigation bar at the bottom.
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
          // A non-null selectedHistoryPermission picks the detail or statistics view. Null picks
          // the overview. onBack below clears selectedHistoryPermissionName, not this value, so
          // the detail view disappears only once the content is rebuilt with a null
          // selectedHistoryPermission.
          if (selectedHistoryPermission != null) {
            val showHistoryAppStatistics = this.showHistoryAppStatistics.value
            // Both stay null when no loaded entry matches the selection, for example while the
            // permission list is still empty. The screens then get null history.
            var filteredHistory: PermissionHistory? = null
            var matchingHistory: PermissionHistory? = null
            if (showHistoryAppStatistics) {
              val permissions = historyUiState.permissions
              // Linear scan that keeps the first entry whose permission equals the selection, the
              // same result as firstOrNull.
              for (history in permissions) {
                if (history.permission == selectedHistoryPermission) {
                  matchingHistory = history
                  break
                }
              }
              // Only the statistics view gets pre-filtered history. It is cut to the effective
              // range and the current app filter, using the current wall-clock time and the system
              // time zone at each recomposition, so a relative range can shift as time passes.
              filteredHistory = matchingHistory?.let {
                HistoryFilter.apply(it, effectiveHistoryRange, historyAppFilter.value,
                    System.currentTimeMillis(), ZoneId.systemDefault())
              }
              // Going back only clears the statistics flag. The permission selection and app
              // filter stay, so the user lands on the same permission's detail view.
              val onBackClick = remember(this.showHistoryAppStatistics) {
                onBackClick@{ this@AppOpsDestinationContent.showHistoryAppStatistics.value = false }
              }
              // Unlike the apps branch, this selection does not clear focus or hide the keyboard.
              // It only records the app and forwards it.
              val onAppSelected = remember(selectedApp, this.onAppSelected) {
                onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedApp.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }
              }
              // filteredHistory may be null here when no matching entry exists.
              HistoryAppStatisticsScreen(selectedHistoryPermission, effectiveHistoryRange,
              filteredHistory, onBackClick,
              onAppSelected)
            } else {
              val permissions = historyUiState.permissions
              for (history in permissions) {
                if (history.permission == selectedHistoryPermission) {
                  matchingHistory = history
                  break
                }
              }
              // This writes historyTimeRange, but the screens are given effectiveHistoryRange,
              // which the caller supplies. The picked range shows only once the caller derives the
              // new effective range from it.
              val onTimeRangeSelected = remember(historyTimeRange) {
                onTimeRangeSelected@{ it: HistoryTimeRange ->
                    this@AppOpsDestinationContent.historyTimeRange.value = it
                    Unit
                }
              }
              // The filter value is read during composition, so changing it recomposes the detail
              // screen with the new selection.
              val selectedAppFilter = historyAppFilter.value
              val onAppFilterChange = remember(historyAppFilter) {
                onAppFilterChange@{ it: String? ->
                    this@AppOpsDestinationContent.historyAppFilter.value = it
                    Unit
                }
              }
              // Clears only the selected name. The statistics flag and app filter are left as they
              // are, and they are reset the next time a permission is opened from the overview.
              val onBack = remember(selectedHistoryPermissionName) {
                onBack@{
                    this@AppOpsDestinationContent.selectedHistoryPermissionName.value = null
                    Unit
                }
              }
              // Opening statistics keeps the current app filter, so the statistics view filters by
              // the same app that was chosen in the detail view.
              val onOpenAppStatistics = remember(this.showHistoryAppStatistics) {
                onOpenAppStatistics@{ this@AppOpsDestinationContent.showHistoryAppStatistics.value = true }
              }
              val onAppSelected = remember(selectedApp, this.onAppSelected) {
                onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedApp.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }
              }
              // The detail screen gets the unfiltered matching entry, together with the loading
              // flag, the saveIndividualHistory setting, the effective range and the app filter.
              PermissionHistoryDetailScreen(selectedHistoryPermission, matchingHistory,
              historyUiState.isLoading, historyUiState.saveIndividualHistory, effectiveHistoryRange,
              onTimeRangeSelected, selectedAppFilter, onAppFilterChange, onBack,
              onOpenAppStatistics, onAppSelected)
            }
          } else {
            // Same range setter as in the detail view, remembered separately because this branch
            // composes in a different place.
            val onTimeRangeSelected = remember(historyTimeRange) {
              onTimeRangeSelected@{ it: HistoryTimeRange -> this@AppOpsDestinationContent.historyTimeRange.value = it; Unit }
            }
            // Opening a permission stores its shellOperationName, forces the detail view instead
            // of statistics, and drops any app filter. Every newly opened permission therefore
            // starts unfiltered at the detail view, whatever state the previous one left behind.
            val onHistoryPermissionSelected = remember(selectedHistoryPermissionName, showHistoryAppStatistics, historyAppFilter) {
              onPermissionSelected@{ it: HistoryPermission ->
                  this@AppOpsDestinationContent.selectedHistoryPermissionName.value = it.shellOperationName
                  this@AppOpsDestinationContent.showHistoryAppStatistics.value = false
                  this@AppOpsDestinationContent.historyAppFilter.value = null
                  Unit
              }
            }
            // The overview gets the whole history state plus callbacks for refreshing, selecting,
            // changing and reordering the tracked permissions.
            HistoryOverviewScreen(historyUiState,
                effectiveHistoryRange, onTimeRangeSelected,
                onRefreshHistory,
                onHistoryPermissionSelected,
                onHistoryPermissionsChanged,
                onHistoryPermissionOrderChanged,
                bottomBar = navigationBar)
          }
        }
        MainDestination.SETTINGS -> {
          // Remembered on showSavedHistory so the lambda stays stable unless the holder itself is
          // replaced.
          val onOpenSavedHistory = remember(showSavedHistory) {
            // This callback only sets the flag to true; the saved-history screen's back clears it.
            onOpenSavedHistory@{
              this@AppOpsDestinationContent.showSavedHistory.value = true
              Unit
            }
          }
          val onOpenExperimental = remember(experimentalRoute) {
            onOpenExperimental@{
              // The route is stored as a literal string. Whatever reads experimentalRoute
              // must compare against the same text.
              this@AppOpsDestinationContent.experimentalRoute.value = "experimental"
              Unit
            }
          }
          // Most settings callbacks pass through unchanged. Only the saved-history and
          // experimental navigation actions are wrapped here, because they write shared state
          // holders instead of calling out.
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
