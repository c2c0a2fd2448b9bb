/*
 * Gathers the app's UI state holders and the view models owned by MainActivity into one composable
 * entry point that draws AppOpsRootScreen. The class only stores State objects. Its invoke reads
 * each one during composition, so a change to any of them recomposes the whole root screen with
 * fresh values. User actions flow back through callback adapters or method references that each
 * wrap one view model. The only logic written out here is the final dismiss callback, which ends a
 * batch operation and may reload app detail.
 */
package dev.gallanix.appopsnext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.presentation.AppOpsRootScreen
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailUiState
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsUiState
import dev.gallanix.appopsnext.presentation.experimental.ExperimentalUiState
import dev.gallanix.appopsnext.presentation.experimental.WatchersUiState
import dev.gallanix.appopsnext.presentation.history.HistoryUiState
import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserState
import dev.gallanix.appopsnext.presentation.settings.SettingsUiState
import dev.gallanix.appopsnext.presentation.templates.TemplatesUiState

/**
 * The constructor takes State holders rather than plain values, so no state is read when the
 * object is built. Reads happen only inside invoke, which must run inside a composition for
 * recomposition to follow the values. mainActivity is kept so that every view model is looked up
 * from it each time invoke runs.
 */
internal class MainActivityContent(
    private val diagnosticsUiState: State<DiagnosticsUiState>,
    private val historyUiState: State<HistoryUiState>,
    private val appListUiState: State<AppListUiState>,
    private val appDetailUiState: State<AppDetailUiState>,
    private val appOpModeChangeUiState: State<AppOpModeChangeUiState>,
    private val settingsUiState: State<SettingsUiState>,
    private val templatesUiState: State<TemplatesUiState>,
    private val batchOperationUiState: State<BatchOperationUiState>,
    private val appOpSearchQuery: State<String>,
    private val permissionBrowserState: State<PermissionBrowserState>,
    private val permissionModeChangeState: State<AppOpModeChangeUiState>,
    private val mainActivity: MainActivity,
    private val experimentalUiState: State<ExperimentalUiState>,
    private val watchersUiState: State<WatchersUiState>,
    private val monitorLogEntries: State<List<MonitorLogEntry>>,
) {
    /**
     * Because it is an operator invoke, an instance can be called like a composable function. Each
     * recomposition of this scope rebuilds every adapter passed below from the view models held by
     * mainActivity.
     */
    @Composable
    operator fun invoke() {
        // Reading .value here subscribes this composable to the State. A change to any of these
        // holders recomposes invoke. Each holder is read once per composition, so every argument
        // in one call to AppOpsRootScreen comes from the same pass.
        val diagnostics = diagnosticsUiState.value
        val history = historyUiState.value
        val appList = appListUiState.value
        val appDetail = appDetailUiState.value
        val appOpModeChange = appOpModeChangeUiState.value
        val settings = settingsUiState.value
        val templates = templatesUiState.value
        val batchOperation = batchOperationUiState.value
        // The app-op search query is a plain String State. It is passed on as read. The update
        // callback built from the app list view model is what writes to it.
        val searchQuery = appOpSearchQuery.value
        val permissionBrowser = permissionBrowserState.value
        val permissionModeChange = permissionModeChangeState.value
        // experimental and watchers are read in this block as well, although the call passes them
        // much further down, near their own callbacks.
        val experimental = experimentalUiState.value
        val watchers = watchersUiState.value
        // guardViewModel is a property of MainActivity and not a State holder. Reading it does not
        // subscribe this scope, and the object itself is handed to the root screen.
        val guardViewModel = mainActivity.guardViewModel
        // intValue on an IntState is a snapshot read. A change in the open guard request count
        // therefore recomposes this scope and passes the new number.
        val openGuardRequests = mainActivity.openGuardRequests.intValue
        // Arguments are positional, so their order must match the AppOpsRootScreen parameter list
        // exactly. Two callbacks of the same type swapped by mistake would still compile. The
        // monitor log is passed as a lambda so that its value is read where the lambda is called,
        // not in this scope. Each callback is one of the adapters that forward to a view model.
        AppOpsRootScreen(
            diagnostics,
            history,
            appList,
            appDetail,
            appOpModeChange,
            settings,
            templates,
            batchOperation,
            searchQuery,
            permissionBrowser,
            permissionModeChange,
            UpdateSearchQueryReference(mainActivity.appListViewModel),
            SetSortOrderReference(mainActivity.appListViewModel),
            RefreshAppListReference(mainActivity.appListViewModel),
            SelectUserReference(mainActivity.appListViewModel),
            SelectAppReference(mainActivity.appDetailViewModel),
            UpdateAppDetailSearchQueryReference(mainActivity.appDetailViewModel),
            RefreshReference(mainActivity.appDetailViewModel),
            RequestModeChangeReference(mainActivity.appDetailViewModel),
            ConfirmModeChangeReference(mainActivity.appDetailViewModel),
            DismissModeChangeReference(mainActivity.appDetailViewModel),
            DismissDenyFallbackNoticeReference(mainActivity.appDetailViewModel),
            DismissPermissionFlagNoticeReference(mainActivity.appDetailViewModel),
            RequestForegroundAlternativeReference(mainActivity.appDetailViewModel),
            mainActivity.permissionBrowserViewModel::select,
            mainActivity.permissionBrowserViewModel::close,
            RefreshPermissionBrowserReference(mainActivity.permissionBrowserViewModel),
            RequestPermissionReference(mainActivity.permissionBrowserViewModel),
            ConfirmReference(mainActivity.permissionBrowserViewModel),
            DismissReference(mainActivity.permissionBrowserViewModel),
            DismissDenyNoticeRef(mainActivity.permissionBrowserViewModel),
            DismissFlagNoticeRef(mainActivity.permissionBrowserViewModel),
            RequestForegroundRef(mainActivity.permissionBrowserViewModel),
            RequestTemplateApplicationRef(mainActivity.batchOperationsViewModel),
            RequestOperationBatchRef(mainActivity.batchOperationsViewModel),
            RequestPermissionBatchRef(mainActivity.batchOperationsViewModel),
            ConfirmRef(mainActivity.batchOperationsViewModel),
            CreateTemplateReference(mainActivity.templatesViewModel),
            SelectTemplateRef(mainActivity.templatesViewModel),
            CloseEditorRef(mainActivity.templatesViewModel),
            DeleteTemplateRef(mainActivity.templatesViewModel),
            SetRuleModeRef(mainActivity.templatesViewModel),
            SetRuleSelectionRef(mainActivity.templatesViewModel),
            SetRuleOrderRef(mainActivity.templatesViewModel),
            SetAutoApplyNewAppTemplateRef(mainActivity.templatesViewModel),
            SetInstantNewAppRulesRef(mainActivity.templatesViewModel),
            RefreshHistoryReference(mainActivity.historyViewModel),
            SetHistoryPermissionsReference(mainActivity.historyViewModel),
            SetPermissionOrderReference(mainActivity.historyViewModel),
            SetHistoryVisibleReference(mainActivity.historyViewModel),
            SetHideSystemAppsReference(mainActivity.settingsViewModel),
            CheckForUpdateReference(mainActivity.settingsViewModel),
            SetAppLanguageReference(mainActivity.settingsViewModel),
            SetAppThemeReference(mainActivity.settingsViewModel),
            ExportBackupReference(mainActivity.settingsViewModel),
            OpenBackupReference(mainActivity.settingsViewModel),
            ConfirmBackupImportReference(mainActivity.settingsViewModel),
            DismissBackupReference(mainActivity.settingsViewModel),
            SetSaveIndividualHistoryReference(mainActivity.settingsViewModel),
            SetHistoryOperationSavedReference(mainActivity.settingsViewModel),
            CountSavedHistoryReference(mainActivity.settingsViewModel),
            DeleteSavedHistoryReference(mainActivity.settingsViewModel),
            PerformShizukuActionReference(mainActivity.diagnosticsViewModel),
            RetryPrivilegedServiceReference(mainActivity.diagnosticsViewModel),
            ClearDiagnosticLogReference(mainActivity.diagnosticsViewModel),
            experimental,
            { monitorLogEntries.value },
            mainActivity.experimentalViewModel::setMonitorEnabled,
            mainActivity.experimentalViewModel::clearLog,
            DismissBatteryNoticeReference(mainActivity.experimentalViewModel),
            EnableUnconfirmedMonitorReference(mainActivity.experimentalViewModel),
            RefreshBatteryExemptionReference(mainActivity.experimentalViewModel),
            OpenBatterySettingsReference(mainActivity),
            SetHeadsUpReference(mainActivity.experimentalViewModel),
            SetShowAllOperationsReference(mainActivity.experimentalViewModel),
            SuppressAllOperationsWarningReference(mainActivity.experimentalViewModel),
            SetOperationsReference(mainActivity.experimentalViewModel),
            SetPointHeadsUpReference(mainActivity.experimentalViewModel),
            SetPointBackgroundOnlyReference(mainActivity.experimentalViewModel),
            SetPointOutcomesReference(mainActivity.experimentalViewModel),
            SetThrottleReference(mainActivity.experimentalViewModel),
            watchers,
            mainActivity.watchersViewModel::refresh,
            guardViewModel,
            openGuardRequests,
            {
                // This check reads the view model's uiState directly, at the moment the callback
                // runs. It does not use the batchOperation value captured during composition,
                // which may be older. It must run before dismiss(), because the check has to see
                // the state the user was dismissing, not whatever dismiss() leaves behind.
                val finished =
                    mainActivity.batchOperationsViewModel.uiState.value is
                        BatchOperationUiState.Finished
                // dismiss() is called in every case, whether or not the batch had finished. Only
                // the refresh below depends on the outcome.
                mainActivity.batchOperationsViewModel.dismiss()
                // Reload app detail after a finished batch unless a permission browser operation is active.
                if (finished && permissionBrowserState.value.operation == null) {
                    // Here is how the cases work out. A Finished batch with no permission browser
                    // operation leads to refresh(). A Finished batch while the permission
                    // browser's operation is non-null skips it. Dismissing in any state other than
                    // Finished never refreshes. The permission browser state is also read at the
                    // time of the click, not from the composition snapshot.
                    mainActivity.appDetailViewModel.refresh()
                }
            },
        )
    }
}
