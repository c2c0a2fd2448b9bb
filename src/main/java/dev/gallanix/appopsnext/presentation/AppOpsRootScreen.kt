/*
 * Keeps the navigation state of the whole UI, picks the one full-screen content to draw, and then
 * draws the batch sheet and mode-change dialogs over it. Most of that state lives in
 * rememberSaveable holders. They are handed as MutableState objects to NavigationBarContent,
 * AppOpsDestinationContent and ExperimentalScreen, so those can change which screen shows next.
 * Screens are chosen in a fixed priority: Guard, the selected app, an experimental route, saved
 * history, an open permission browser, and only then the main destinations. The ui states and
 * callbacks come from the caller and are mostly passed straight through.
 */
package dev.gallanix.appopsnext.presentation

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailScreen
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailUiState
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_detail.ModeChangeDialog
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationSheet
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.batch.PermissionBatchSelection
import dev.gallanix.appopsnext.presentation.components.MainDestination
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsUiState
import dev.gallanix.appopsnext.presentation.experimental.ExperimentalScreen
import dev.gallanix.appopsnext.presentation.experimental.ExperimentalUiState
import dev.gallanix.appopsnext.presentation.experimental.GuardScreen
import dev.gallanix.appopsnext.presentation.experimental.GuardViewModel
import dev.gallanix.appopsnext.presentation.experimental.WatchersUiState
import dev.gallanix.appopsnext.presentation.history.HistoryTimeRange
import dev.gallanix.appopsnext.presentation.history.HistoryUiState
import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserState
import dev.gallanix.appopsnext.presentation.permissions.PermissionInfoDialog
import dev.gallanix.appopsnext.presentation.permissions.PermissionOperationScreen
import dev.gallanix.appopsnext.presentation.settings.SavedHistoryDateRange
import dev.gallanix.appopsnext.presentation.settings.SavedHistoryScreen
import dev.gallanix.appopsnext.presentation.settings.SettingsUiState
import dev.gallanix.appopsnext.presentation.templates.TemplatesUiState
import dev.gallanix.appopsnext.settings.AppLanguage
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

/**
 * The app's root: the four main destinations with their bottom bar, and the screens and dialogs
 * opened over them (app detail, permission browser, batch sheet, saved history, experimental
 * screens, Guard).
 */
@Composable
internal fun AppOpsRootScreen(
    diagnosticsUiState: DiagnosticsUiState,
    historyUiState: HistoryUiState,
    appListUiState: AppListUiState,
    appDetailUiState: AppDetailUiState,
    appOpModeChangeUiState: AppOpModeChangeUiState,
    settingsUiState: SettingsUiState,
    templatesUiState: TemplatesUiState,
    batchOperationUiState: BatchOperationUiState,
    appOpSearchQuery: String,
    permissionBrowserState: PermissionBrowserState,
    permissionModeChangeState: AppOpModeChangeUiState,
    onAppSearchQueryChange: (String) -> Unit,
    onAppSortOrderChange: (AppSortOrder) -> Unit,
    onRefreshApps: () -> Unit,
    onUserSelected: (Int?) -> Unit,
    onAppSelected: (InstalledApp) -> Unit,
    onAppOpSearchQueryChange: (String) -> Unit,
    onRefreshAppDetail: () -> Unit,
    onModeChangeRequested: (String, AppOpScope, AppOpMode, AppOpMode) -> Unit,
    onConfirmModeChange: (Boolean) -> Unit,
    onDismissModeChange: () -> Unit,
    onDismissDenyFallbackNotice: (Boolean) -> Unit,
    onDismissPermissionFlagNotice: (Boolean) -> Unit,
    onForegroundAlternativeRequested: () -> Unit,
    onPermissionSelected: (String) -> Unit,
    onClosePermissionBrowser: () -> Unit,
    onRefreshPermissionBrowser: () -> Unit,
    onPermissionModeChangeRequested: (InstalledApp, AppOpMode) -> Unit,
    onConfirmPermissionModeChange: (Boolean) -> Unit,
    onDismissPermissionModeChange: () -> Unit,
    onDismissBrowserDenyNotice: (Boolean) -> Unit,
    onDismissBrowserFlagNotice: (Boolean) -> Unit,
    onPermissionForegroundRequested: () -> Unit,
    onTemplateApplyRequested: (PermissionTemplate, List<InstalledApp>) -> Unit,
    onOperationBatchRequested: (String, List<BatchOperationTarget>) -> Unit,
    onPermissionBatchRequested: (InstalledApp, List<PermissionBatchSelection>, AppOpMode) -> Unit,
    onConfirmBatch: (Boolean) -> Unit,
    onCreateTemplate: (String) -> Unit,
    onSelectTemplate: (String) -> Unit,
    onCloseTemplateEditor: () -> Unit,
    onDeleteTemplate: (String) -> Unit,
    onTemplateRuleModeChange: (String, AppOpMode) -> Unit,
    onTemplateRuleSelectionChange: (List<String>) -> Unit,
    onTemplateRuleOrderChange: (List<String>) -> Unit,
    onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
    onInstantNewAppRulesChange: (Boolean) -> Unit,
    onRefreshHistory: () -> Unit,
    onHistoryPermissionsChanged: (List<String>) -> Unit,
    onHistoryPermissionOrderChanged: (List<String>) -> Unit,
    onHistoryVisibilityChanged: (Boolean) -> Unit,
    onHideSystemAppsChange: (Boolean) -> Unit,
    onCheckForUpdate: () -> Unit,
    onAppLanguageChange: (AppLanguage) -> Unit,
    onAppThemeChange: (AppTheme) -> Unit,
    onExportBackup: (Uri) -> Unit,
    onOpenBackup: (Uri) -> Unit,
    onConfirmBackupImport: () -> Unit,
    onDismissBackup: () -> Unit,
    onSaveIndividualHistoryChange: (Boolean) -> Unit,
    onHistoryOperationSavedChange: (String, Boolean) -> Unit,
    countSavedHistory: (SavedHistoryDateRange?) -> Int,
    deleteSavedHistory: (SavedHistoryDateRange?) -> Unit,
    onShizukuAction: () -> Unit,
    onPrivilegedServiceRetry: () -> Unit,
    onClearDiagnosticLog: () -> Unit,
    experimentalUiState: ExperimentalUiState,
    monitorLogEntries: () -> List<MonitorLogEntry>,
    onMonitorChange: (Boolean) -> Unit,
    onClearMonitorLog: () -> Unit,
    onDismissBatteryNotice: () -> Unit,
    onEnableUnconfirmedMonitor: () -> Unit,
    onRefreshBatteryExemption: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onHeadsUpChange: (Boolean) -> Unit,
    onShowAllOperationsChange: (Boolean) -> Unit,
    onSuppressAllOperationsWarning: () -> Unit,
    onOperationsChange: (String, Set<String>) -> Unit,
    onPointHeadsUpChange: (String, String, Boolean?) -> Unit,
    onPointBackgroundOnlyChange: (String, String, Boolean) -> Unit,
    onPointOutcomesChange: (String, String, MonitorOutcomes) -> Unit,
    onThrottleChange: (String, String, Int?) -> Unit,
    watchersUiState: WatchersUiState,
    onRefreshWatchers: () -> Unit,
    guardViewModel: GuardViewModel,
    openGuardRequests: Int,
    onDismissBatch: () -> Unit,
) {
    // Read once here and handed to both the navigation bar and the destination content.
    // keyboardController is nullable because the local may provide no controller.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The rememberSaveable holders survive configuration changes and saved-state restore. The
    // opening destination is APPS.
    val selectedDestination = rememberSaveable { mutableStateOf(MainDestination.APPS) }
    // Only selectedApp uses plain remember. After a configuration change it is back to null, so
    // the detail branch below gives way to the next matching branch. appDetailUiState is not reset
    // here.
    val selectedApp = remember { mutableStateOf<InstalledApp?>(null) }
    val permissionTab = rememberSaveable { mutableStateOf(false) }
    val showPermissionInfo = rememberSaveable { mutableStateOf(false) }
    val permissionSearchQuery = rememberSaveable { mutableStateOf("") }
    val historyTimeRange = rememberSaveable { mutableStateOf(HistoryTimeRange.WEEK) }
    // Stored as the op's shell name, a plain string, and matched back to a permission object
    // against the current list below.
    val selectedHistoryPermissionName = rememberSaveable { mutableStateOf<String?>(null) }
    val showHistoryAppStatistics = rememberSaveable { mutableStateOf(false) }
    val historyAppFilter = rememberSaveable { mutableStateOf<String?>(null) }
    val showSavedHistory = rememberSaveable { mutableStateOf(false) }
    // A null route means no experimental page is open. The holder itself goes to the destination
    // content and to ExperimentalScreen, and either of them can set it or clear it.
    val experimentalRoute = rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable, so an open Guard screen stays open across recreation.
    var showGuard by rememberSaveable { mutableStateOf(false) }

    // Each new request from a Guard notification opens the Guard screen.
    LaunchedEffect(openGuardRequests) {
        // The effect restarts only when openGuardRequests changes. A count of 0, or a count that
        // has not moved since Guard was closed with back, leaves the screen closed.
        if (openGuardRequests > 0) showGuard = true
    }
    // This is null when no permission is selected, or when the selected name is no longer in
    // historyUiState.permissions, for example after a refresh drops it. The saved name itself is
    // kept.
    val selectedHistoryPermission = historyUiState.permissions
        .firstOrNull { it.permission.shellOperationName == selectedHistoryPermissionName.value }
        ?.permission
    // ALL is offered only while individual records are saved; otherwise the widest other range.
    val effectiveHistoryRange = historyTimeRange.value.takeIf {
        // historyTimeRange itself is never rewritten here. Example: ALL is saved and then saving
        // individual history is turned off, so MONTH is shown. When saving is turned back on, ALL
        // is available again and is shown again without the user picking it.
        it in HistoryTimeRange.available(historyUiState.saveIndividualHistory)
    } ?: HistoryTimeRange.MONTH

    // Built before the destination content, because that content receives the bar as the lambda {
    // navigationBar.Content() } and draws it wherever it calls that lambda. The bar gets the
    // holders for the selected app, the history selection and the destination, so it shares that
    // state with the branches below.
    val navigationBar = NavigationBarContent(
        focusManager,
        keyboardController,
        selectedApp,
        selectedHistoryPermissionName,
        showHistoryAppStatistics,
        onUserSelected,
        selectedDestination,
    )
    // Constructed on every composition, but invoked only in the else branch below. Arguments are
    // positional, so they must follow AppOpsDestinationContent's parameter order exactly. Many
    // neighbours share a type (MutableState holders, (List<String>) -> Unit, () -> Unit), so a
    // swap can still compile. The history range is passed twice: effectiveHistoryRange for display
    // and the historyTimeRange holder for changes.
    val destinationContent = AppOpsDestinationContent(
        templatesUiState,
        appListUiState,
        batchOperationUiState,
        onAppSearchQueryChange,
        onAppSortOrderChange,
        onRefreshApps,
        onUserSelected,
        focusManager,
        keyboardController,
        selectedApp,
        onAppSelected,
        onTemplateApplyRequested,
        permissionTab,
        showPermissionInfo,
        { navigationBar.Content() },
        onCreateTemplate,
        onSelectTemplate,
        onCloseTemplateEditor,
        onDeleteTemplate,
        onTemplateRuleModeChange,
        onTemplateRuleSelectionChange,
        onTemplateRuleOrderChange,
        onAutoApplyNewAppTemplateChange,
        onInstantNewAppRulesChange,
        selectedHistoryPermission,
        historyUiState,
        effectiveHistoryRange,
        historyTimeRange,
        onRefreshHistory,
        selectedHistoryPermissionName,
        showHistoryAppStatistics,
        historyAppFilter,
        onHistoryPermissionsChanged,
        onHistoryPermissionOrderChanged,
        settingsUiState,
        diagnosticsUiState,
        onHideSystemAppsChange,
        showSavedHistory,
        experimentalRoute,
        onCheckForUpdate,
        onAppLanguageChange,
        onAppThemeChange,
        onShizukuAction,
        onPrivilegedServiceRetry,
        onClearDiagnosticLog,
        onExportBackup,
        onOpenBackup,
        onConfirmBackupImport,
        onDismissBackup,
        selectedDestination,
        permissionSearchQuery,
        onPermissionSelected,
    )

    // The first true branch wins, so the order of the branches is their priority. Example: opening
    // an app from an experimental page sets selectedApp while experimentalRoute stays set, so the
    // detail branch now wins. Back clears selectedApp and the experimental page returns. A branch
    // that loses keeps its state, so a permission browser left open reappears once everything
    // above it closes.
    when {
        showGuard -> {
            // Registered only while Guard is shown. Back just clears showGuard and shows whichever
            // branch below matches.
            BackHandler { showGuard = false }
            GuardScreen(viewModel = guardViewModel, onBack = { showGuard = false })
        }
        selectedApp.value != null -> {
            // Leaving the detail screen only clears the local holder; no caller callback is
            // invoked.
            val onBack = { selectedApp.value = null }
            AppDetailScreen(
                uiState = appDetailUiState,
                modeChangeState = appOpModeChangeUiState,
                searchQuery = appOpSearchQuery,
                templates = templatesUiState.templates,
                onBack = onBack,
                onSearchQueryChange = onAppOpSearchQueryChange,
                onRefresh = onRefreshAppDetail,
                onModeChangeRequested = onModeChangeRequested,
                onTemplateApplyRequested = onTemplateApplyRequested,
                onPermissionBatchRequested = onPermissionBatchRequested,
            )
        }
        // The LaunchedEffect(Unit) inside this branch starts each time the branch enters
        // composition. The exemption is therefore refreshed again on return from an app or from
        // Guard opened here, not only on the first open.
        experimentalRoute.value != null -> {
            // The battery notice shows the exemption as it is when the experimental pages open.
            LaunchedEffect(Unit) { onRefreshBatteryExemption() }
            // Gets the route holder itself, so it can switch pages, or close by setting the route
            // to null. onOpenApp sets selectedApp, which outranks this branch, and passes the app
            // to onAppSelected. onOpenGuard raises showGuard, which outranks everything.
            ExperimentalScreen(
                route = experimentalRoute,
                uiState = experimentalUiState,
                logEntries = monitorLogEntries,
                watchersUiState = watchersUiState,
                onMonitorChange = onMonitorChange,
                onDismissBatteryNotice = onDismissBatteryNotice,
                onEnableUnconfirmedMonitor = onEnableUnconfirmedMonitor,
                onOpenBatterySettings = onOpenBatterySettings,
                onHeadsUpChange = onHeadsUpChange,
                onShowAllOperationsChange = onShowAllOperationsChange,
                onSuppressAllOperationsWarning = onSuppressAllOperationsWarning,
                onOperationsChange = onOperationsChange,
                onPointHeadsUpChange = onPointHeadsUpChange,
                onPointBackgroundOnlyChange = onPointBackgroundOnlyChange,
                onPointOutcomesChange = onPointOutcomesChange,
                onThrottleChange = onThrottleChange,
                onClearLog = onClearMonitorLog,
                onRefreshWatchers = onRefreshWatchers,
                onOpenGuard = { showGuard = true },
                onOpenApp = { app ->
                    selectedApp.value = app
                    onAppSelected(app)
                },
            )
        }
        // Shown while the flag set through the destination content is true. Back clears the flag
        // and returns to whichever lower branch matches.
        showSavedHistory.value -> {
            SavedHistoryScreen(
                uiState = settingsUiState,
                onBack = { showSavedHistory.value = false },
                onSaveIndividualHistoryChange = onSaveIndividualHistoryChange,
                onSavedHistoryOperationChange = onHistoryOperationSavedChange,
                countSavedHistory = countSavedHistory,
                onDeleteSavedHistory = deleteSavedHistory,
            )
        }
        // Opened and closed through the caller's state rather than a local holder. onBack goes to
        // onClosePermissionBrowser, and the branch stays until permissionBrowserState.operation
        // becomes null.
        permissionBrowserState.operation != null -> {
            // The screen handles back itself.
            PermissionOperationScreen(
                uiState = permissionBrowserState,
                appListState = appListUiState,
                modeChangeState = permissionModeChangeState,
                batchState = batchOperationUiState,
                onBack = onClosePermissionBrowser,
                onRefresh = onRefreshPermissionBrowser,
                onRefreshApps = onRefreshApps,
                onModeChangeRequested = onPermissionModeChangeRequested,
                onBatchRequested = onOperationBatchRequested,
            )
        }
        else -> {
            // Runs only while the history destination is actually on screen. The effect is keyed
            // on Unit. It starts when this branch enters composition, either on switching to
            // history or on returning from any branch above. Its HistoryVisibilityDisposable is
            // disposed when it leaves. It keeps the callback it started with.
            if (selectedDestination.value == MainDestination.HISTORY) {
                DisposableEffect(Unit) {
                    onHistoryVisibilityChanged(true)
                    HistoryVisibilityDisposable(onHistoryVisibilityChanged)
                }
            }
            // Only this branch draws the main destinations and, through them, the navigation bar.
            destinationContent()
        }
    }

    // Composed after the when, so it draws over whichever screen is shown, Guard included. Whether
    // anything appears is left to BatchOperationSheet and its state.
    BatchOperationSheet(state = batchOperationUiState, onConfirm = onConfirmBatch, onDismiss = onDismissBatch)
    // The flag is raised through the showPermissionInfo holder given to the destination content.
    if (showPermissionInfo.value) {
        PermissionInfoDialog(onDismiss = { showPermissionInfo.value = false })
    }
    // The dialog for mode changes started from app detail, shown for any non-Idle state of
    // appOpModeChangeUiState.
    if (appOpModeChangeUiState !is AppOpModeChangeUiState.Idle) {
        ModeChangeDialog(
            state = appOpModeChangeUiState,
            onConfirm = onConfirmModeChange,
            onDismiss = onDismissModeChange,
            onDenyFallbackNoticeDismiss = onDismissDenyFallbackNotice,
            onPermissionFlagNoticeDismiss = onDismissPermissionFlagNotice,
            onForegroundAlternativeRequested = onForegroundAlternativeRequested,
        )
    }
    // The permission browser's dialog uses a separate state and separate callbacks. Nothing here
    // keeps both states from being non-Idle at once, and in that case both dialogs are composed.
    if (permissionModeChangeState !is AppOpModeChangeUiState.Idle) {
        ModeChangeDialog(
            state = permissionModeChangeState,
            onConfirm = onConfirmPermissionModeChange,
            onDismiss = onDismissPermissionModeChange,
            onDenyFallbackNoticeDismiss = onDismissBrowserDenyNotice,
            onPermissionFlagNoticeDismiss = onDismissBrowserFlagNotice,
            onForegroundAlternativeRequested = onPermissionForegroundRequested,
        )
    }
}
