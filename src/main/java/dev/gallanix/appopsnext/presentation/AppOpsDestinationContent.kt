package dev.gallanix.appopsnext.presentation

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
  private val onUserSelected: (Int) -> Unit,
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
  private val permissionSearchQueryDelegate: MutableState<String?>,
  private val onPermissionSelected: (String) -> Unit,
) : Function2<Composer, Int, Unit> {
  // Runs as the body of the root screen's composable lambda. The caller's MutableState holders are
  // read and written here, so every write from a callback below changes state the root screen
  // owns.
  override fun invoke(composer: Composer, changed: Int) {
    val dirty = changed
    // When the low two bits of changed equal 2 and the composer is skipping, nothing is composed.
    // Any other value, or a composer that is not skipping, runs the body.
    if (dirty and 3 != 2 || !composer.skipping) {
      // Tracing is opened only while a trace is running. The matching end below checks the same
      // flag.
      if (isTraceInProgress()) {
        traceEventStart(1133077876, dirty, -1,
            "dev.gallanix.appopsnext.presentation.AppOpsRootScreen.<anonymous> (AppOpsRootScreen.kt:515)")
      }
      // Reading the state value during composition subscribes to it. Switching destination
      // therefore recomposes this lambda and picks another branch.
      val destination = selectedDestinationDelegate.value
      when (destination) {
        MainDestination.APPS -> {
          // Each destination has its own replace group, so switching branches replaces the old
          // screen's slots instead of reusing them. Every start must be paired with an end on the
          // same path.
          composer.startReplaceGroup(1375154978)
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
          composer.startReplaceGroup(-1224400529)
          val invalid = composer.changedInstance(this.focusManager) or
              composer.changed(this.keyboardController) or
              composer.changed(this.selectedAppDelegate) or
              composer.changed(this.onAppSelected)
          var remembered = composer.rememberedValue()
          // On first composition the slot holds Composer.Empty, so the lambda is always created
          // once.
          if (invalid || remembered === Composer.Empty) {
            remembered = onAppPicked@{ it: InstalledApp ->
              this@AppOpsDestinationContent.focusManager.clearFocus()
              this@AppOpsDestinationContent.keyboardController?.hide()
              this@AppOpsDestinationContent.selectedAppDelegate.value = it
              this@AppOpsDestinationContent.onAppSelected(it)
              Unit
            }
            composer.updateRememberedValue(remembered)
          }
          val onAppSelected = remembered as Function1<InstalledApp, Unit>
          composer.endReplaceGroup()
          val onTemplateApplyRequested = this.onTemplateApplyRequested
          composer.startReplaceGroup(5004770)
          val invalid_1 = composer.changed(permissionTabDelegate)
          var remembered1 = composer.rememberedValue()
          if (invalid_1 || remembered1 === Composer.Empty) {
            remembered1 = onShowPermissionTab@{ it: Boolean ->
              this@AppOpsDestinationContent.permissionTabDelegate.value = it
              Unit
            }
            composer.updateRememberedValue(remembered1)
          }
          val onShowPermissionTab = remembered1 as Function1<Boolean, Unit>
          composer.endReplaceGroup()
          composer.startReplaceGroup(5004770)
          val invalid_2 = composer.changed(showPermissionInfoDelegate)
          var remembered2 = composer.rememberedValue()
          if (invalid_2 || remembered2 === Composer.Empty) {
            remembered2 = onShowPermissionInfo@{
              // This callback only sets the flag to true. Nothing in this class sets it back to
              // false.
              this@AppOpsDestinationContent.showPermissionInfoDelegate.value = true
              Unit
            }
            composer.updateRememberedValue(remembered2)
          }
          val onShowPermissionInfo = remembered2 as Function0<Unit>
          composer.endReplaceGroup()
          AppListScreen(appListUiState, batchOperationUiState,
              onAppSearchQueryChange, onAppSortOrderChange, onRefreshApps,
              onUserSelected, onAppSelected, templates,
              onTemplateApplyRequested, permissionTab,
              onShowPermissionTab, onShowPermissionInfo,
              rememberComposableLambda(-1291342349,
              true, ({ innerComposer: Composer, innerChanged: Int ->
            if (innerComposer.skipping && innerChanged and 3 == 2) {
              innerComposer.skipToGroupEnd()
            } else {
              AppOpsPermissionSearchContent(this@AppOpsDestinationContent.permissionSearchQueryDelegate,
                  this@AppOpsDestinationContent.focusManager, this@AppOpsDestinationContent.keyboardController,
                  this@AppOpsDestinationContent.onPermissionSelected, innerComposer, 0)
            }
          }), composer, 54) as Function2<Composer, Int, Unit>, null,
              navigationBar, composer, 0, 24960, 8192)
          composer.endReplaceGroup()
        }
        MainDestination.TEMPLATES -> {
          composer.startReplaceGroup(-2033799898)
          TemplatesScreen(templatesUiState,
              onCreateTemplate, onSelectTemplate,
              onCloseTemplateEditor,
              onDeleteTemplate,
              onTemplateRuleModeChange,
              onTemplateRuleSelectionChange,
              onTemplateRuleOrderChange,
              onAutoApplyNewAppTemplateChange,
              onInstantNewAppRulesChange, null, navigationBar,
              composer, 0, 48, 1024)
          composer.endReplaceGroup()
        }
        MainDestination.HISTORY -> {
          composer.startReplaceGroup(1377591423)
          val selectedHistoryPermission_1 = selectedHistoryPermission
          // With no selected permission the overview is shown. With one, either the app statistics
          // or the detail screen is shown.
          if (selectedHistoryPermission_1 != null) {
            val showHistoryAppStatistics = showHistoryAppStatisticsDelegate.value
            var filteredHistory: PermissionHistory? = null
            var matchingHistory: PermissionHistory? = null
            if (showHistoryAppStatistics) {
              composer.startReplaceGroup(1378558034)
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
              composer.startReplaceGroup(5004770)
              val invalid = composer.changed(showHistoryAppStatisticsDelegate)
              var remembered = composer.rememberedValue()
              if (invalid || remembered === Composer.Empty) {
                // Clearing the flag returns from statistics to the detail screen for the same
                // permission.
                remembered = onBackClick@{ this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = false }.also { f -> composer.updateRememberedValue(f) }
              }
              val onBackClick = remembered as Function0<Unit>
              composer.endReplaceGroup()
              composer.startReplaceGroup(-1633490746)
              // Unlike the app-list picker, this callback does not clear focus or hide the
              // keyboard. It only stores the app and forwards it.
              val invalid_1 = composer.changed(selectedAppDelegate) or
                  composer.changed(this.onAppSelected)
              var remembered1 = composer.rememberedValue()
              if (invalid_1 || remembered1 === Composer.Empty) {
                remembered1 = onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedAppDelegate.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }.also { f -> composer.updateRememberedValue(f) }
              }
              val onAppSelected_1 = remembered1 as (InstalledApp) -> Unit
              composer.endReplaceGroup()
              // filteredHistory may be null when no entry matches the selected permission.
              HistoryAppStatisticsScreen(selectedHistoryPermission_1, historyTimeRange,
              filteredHistory, onBackClick,
              onAppSelected_1, null, composer, 0, 32)
              composer.endReplaceGroup()
            } else {
              composer.startReplaceGroup(1379767530)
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
              composer.startReplaceGroup(5004770)
              val invalid_2 = composer.changed(historyTimeRangeDelegate)
              var remembered2 = composer.rememberedValue()
              if (invalid_2 || remembered2 === Composer.Empty) {
                // The time range is shared with the overview, so a range picked here stays in
                // effect after going back.
                remembered2 = onTimeRangeSelected@{ it: HistoryTimeRange ->
                    this@AppOpsDestinationContent.historyTimeRangeDelegate.value = it
                    Unit
                }.also { f -> composer.updateRememberedValue(f) }
              }
              val onTimeRangeSelected = remembered2 as (HistoryTimeRange) -> Unit
              composer.endReplaceGroup()
              val selectedAppFilter = historyAppFilterDelegate.value
              composer.startReplaceGroup(5004770)
              val invalid_3 = composer.changed(historyAppFilterDelegate)
              var remembered3 = composer.rememberedValue()
              if (invalid_3 || remembered3 === Composer.Empty) {
                remembered3 = onAppFilterChange@{ it: String? ->
                    this@AppOpsDestinationContent.historyAppFilterDelegate.value = it
                    Unit
                }.also { f -> composer.updateRememberedValue(f) }
              }
              val onAppFilterChange = remembered3 as (String?) -> Unit
              composer.endReplaceGroup()
              composer.startReplaceGroup(5004770)
              val invalid_4 = composer.changed(selectedHistoryPermissionNameDelegate)
              var remembered4 = composer.rememberedValue()
              if (invalid_4 || remembered4 === Composer.Empty) {
                remembered4 = onBack@{
                    // Setting the stored permission name to null is the back action from the
                    // detail screen.
                    this@AppOpsDestinationContent.selectedHistoryPermissionNameDelegate.value = null
                    Unit
                }.also { f -> composer.updateRememberedValue(f) }
              }
              val onBack = remembered4 as Function0<Unit>
              composer.endReplaceGroup()
              composer.startReplaceGroup(5004770)
              val invalid_5 = composer.changed(showHistoryAppStatisticsDelegate)
              var remembered5 = composer.rememberedValue()
              if (invalid_5 || remembered5 === Composer.Empty) {
                // Opening statistics keeps the selected permission and the current app filter.
                remembered5 = onOpenAppStatistics@{ this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = true }.also { f -> composer.updateRememberedValue(f) }
              }
              val onOpenAppStatistics = remembered5 as Function0<Unit>
              composer.endReplaceGroup()
              composer.startReplaceGroup(-1633490746)
              val invalid_6 = composer.changed(selectedAppDelegate) or
                  composer.changed(this.onAppSelected)
              var remembered6 = composer.rememberedValue()
              if (invalid_6 || remembered6 === Composer.Empty) {
                remembered6 = onAppSelected@{ it: InstalledApp ->
                  this@AppOpsDestinationContent.selectedAppDelegate.value = it
                  this@AppOpsDestinationContent.onAppSelected(it)
                  Unit
                }.also { f -> composer.updateRememberedValue(f) }
              }
              val onAppSelected_1 = remembered6 as (InstalledApp) -> Unit
              composer.endReplaceGroup()
              // The loading flag and saveIndividualHistory are taken straight from historyUiState
              // on each composition.
              PermissionHistoryDetailScreen(selectedHistoryPermission_1, matchingHistory,
              historyUiState.isLoading, historyUiState.saveIndividualHistory, historyTimeRange,
              onTimeRangeSelected, selectedAppFilter, onAppFilterChange, onBack,
              onOpenAppStatistics, onAppSelected_1, null, composer,
              0, 0, 2048)
              composer.endReplaceGroup()
            }
          } else {
            composer.startReplaceGroup(1377571800)
            val historyUiState_1 = historyUiState
            val historyTimeRange_1 = effectiveHistoryRange
            composer.startReplaceGroup(5004770)
            val invalid_7 = composer.changed(historyTimeRangeDelegate)
            var remembered7 = composer.rememberedValue()
            if (invalid_7 || remembered7 === Composer.Empty) {
              // Same range holder as the detail screen's callback, so both views stay on one
              // range.
              remembered7 = onTimeRangeSelected@{ it: HistoryTimeRange -> this@AppOpsDestinationContent.historyTimeRangeDelegate.value = it; Unit }.also { f -> composer.updateRememberedValue(f) }
            }
            val onTimeRangeSelected_1 = remembered7 as (HistoryTimeRange) -> Unit
            composer.endReplaceGroup()
            val onRefreshHistory = this.onRefreshHistory
            // This group is keyed on all three holders because the callback writes each of them.
            composer.startReplaceGroup(-1746271574)
            val invalid_8 = composer.changed(selectedHistoryPermissionNameDelegate) or
                composer.changed(showHistoryAppStatisticsDelegate) or
                composer.changed(historyAppFilterDelegate)
            var remembered8 = composer.rememberedValue()
            if (invalid_8 || remembered8 === Composer.Empty) {
              remembered8 = onPermissionSelected@{ it: HistoryPermission ->
                  this@AppOpsDestinationContent.selectedHistoryPermissionNameDelegate.value = it.shellOperationName
                  this@AppOpsDestinationContent.showHistoryAppStatisticsDelegate.value = false
                  this@AppOpsDestinationContent.historyAppFilterDelegate.value = null
                  Unit
              }.also { f -> composer.updateRememberedValue(f) }
            }
            val onHistoryPermissionSelected = remembered8 as (HistoryPermission) -> Unit
            composer.endReplaceGroup()
            HistoryOverviewScreen(historyUiState_1,
                historyTimeRange_1, onTimeRangeSelected_1,
                onRefreshHistory,
                onHistoryPermissionSelected,
                onHistoryPermissionsChanged,
                onHistoryPermissionOrderChanged, null,
                navigationBar, composer,
                100663296, 128)
            composer.endReplaceGroup()
          }
          composer.endReplaceGroup()
        }
        MainDestination.SETTINGS -> {
          composer.startReplaceGroup(-2033659486)
          composer.startReplaceGroup(5004770)
          val invalid_9 = composer.changed(showSavedHistoryDelegate)
          var remembered9 = composer.rememberedValue()
          if (invalid_9 || remembered9 === Composer.Empty) {
            // This callback only sets the flag to true. Nothing in this class clears it.
            remembered9 = onOpenSavedHistory@{
              this@AppOpsDestinationContent.showSavedHistoryDelegate.value = true
              Unit
            }.also { f -> composer.updateRememberedValue(f) }
          }
          val onOpenSavedHistory = remembered9 as Function0<Unit>
          composer.endReplaceGroup()
          composer.startReplaceGroup(5004770)
          val invalid_10 = composer.changed(experimentalRouteDelegate)
          var remembered10 = composer.rememberedValue()
          if (invalid_10 || remembered10 === Composer.Empty) {
            remembered10 = onOpenExperimental@{
              // The route is stored as a literal string. Whatever reads experimentalRouteDelegate
              // must compare against the same text.
              this@AppOpsDestinationContent.experimentalRouteDelegate.value = "experimental"
              Unit
            }.also { f -> composer.updateRememberedValue(f) }
          }
          val onOpenExperimental = remembered10 as Function0<Unit>
          composer.endReplaceGroup()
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
              onDismissBackup, null, navigationBar,
              composer, 0,
              1572864, 32768)
          composer.endReplaceGroup()
        }
      }
      // Closes the trace opened at the start only while tracing is in progress.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping still has to advance the composer past this group so the slot table stays
      // aligned.
      composer.skipToGroupEnd()
    }
  }
}
