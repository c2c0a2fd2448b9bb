/*
 * Hosts the Compose UI in one activity: it collects the view models' state flows and hands them,
 * with itself, to MainActivityContent, which it draws inside the app theme. View models come from
 * the activity's own store with its default factory, so they survive recreation. Intents carrying
 * the Guard notification extra bump a counter, both at launch and when a new intent arrives. Each
 * resume refreshes the app list and battery exemption and tells the guard and new-app coordinator
 * that the app is in the foreground. Each creation restores the background monitor in
 * lifecycleScope.
 */
package dev.gallanix.appopsnext

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import dev.gallanix.appopsnext.guard.GuardNotifier
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel
import dev.gallanix.appopsnext.presentation.app_list.AppListViewModel
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsViewModel
import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel
import dev.gallanix.appopsnext.presentation.experimental.GuardViewModel
import dev.gallanix.appopsnext.presentation.experimental.WatchersViewModel
import dev.gallanix.appopsnext.presentation.history.HistoryViewModel
import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel
import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel
import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import dev.gallanix.appopsnext.ui.theme.AppOpsNextTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal val appListViewModel: AppListViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val appDetailViewModel: AppDetailViewModel by viewModel(MainActivityAppDetailFactoryProvider(this))
    internal val permissionBrowserViewModel: PermissionBrowserViewModel by viewModel(MainActivityPermissionBrowserFactoryProvider(this))
    internal val batchOperationsViewModel: BatchOperationsViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val diagnosticsViewModel: DiagnosticsViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val historyViewModel: HistoryViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val settingsViewModel: SettingsViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val experimentalViewModel: ExperimentalViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val watchersViewModel: WatchersViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val guardViewModel: GuardViewModel by viewModel(MainActivityFactoryProvider(this))
    internal val templatesViewModel: TemplatesViewModel by viewModel(MainActivityFactoryProvider(this))

    /** Counts the requests to open the Guard screen, from the launching intent and later ones. */
    internal val openGuardRequests = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already handled its launching intent.
        if (savedInstanceState == null) {
            handleOpenGuard(intent)
        }
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED, so
            // updates arriving while it is hidden are not drawn.
            val content = MainActivityContent(
                diagnosticsViewModel.uiState.collectAsStateWithLifecycle(),
                historyViewModel.uiState.collectAsStateWithLifecycle(),
                appListViewModel.uiState.collectAsStateWithLifecycle(),
                appDetailViewModel.uiState.collectAsStateWithLifecycle(),
                appDetailViewModel.modeChangeState.collectAsStateWithLifecycle(),
                settingsViewModel.uiState.collectAsStateWithLifecycle(),
                templatesViewModel.uiState.collectAsStateWithLifecycle(),
                batchOperationsViewModel.uiState.collectAsStateWithLifecycle(),
                appDetailViewModel.searchQuery.collectAsStateWithLifecycle(),
                permissionBrowserViewModel.state.collectAsStateWithLifecycle(),
                permissionBrowserViewModel.modeChangeState.collectAsStateWithLifecycle(),
                this,
                experimentalViewModel.uiState.collectAsStateWithLifecycle(),
                watchersViewModel.uiState.collectAsStateWithLifecycle(),
                experimentalViewModel.logEntries.collectAsStateWithLifecycle(),
            )
            AppOpsNextTheme {
                content()
            }
        }
        lifecycleScope.launch {
            // Runs on every onCreate, including recreation, and is cancelled with lifecycleScope
            // when the activity is destroyed.
            MainActivityRestoreBackgroundMonitor(application as AppOpsNextApplication, this@MainActivity).restore()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first so that later intent reads in the activity see this intent and not
        // the launching one.
        setIntent(intent)
        handleOpenGuard(intent)
    }

    override fun onResume() {
        super.onResume()
        // These run on every resume, including the first one after onCreate, so state is refreshed
        // when the user returns from settings or another app.
        appListViewModel.refreshAfterResume()
        experimentalViewModel.refreshBatteryExemption()
        (application as AppOpsNextApplication).guardController.onAppForeground()
        (application as AppOpsNextApplication).newAppPolicyCoordinator.onAppForeground()
    }

    /** Opens the system list where the user exempts apps from battery optimisation. */
    fun openBatterySettings() {
        // runCatching drops the exception startActivity throws when no activity handles this
        // action, so the call then does nothing.
        runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }

    private fun handleOpenGuard(intent: Intent?) {
        if (intent?.getBooleanExtra(GuardNotifier.EXTRA_OPEN_GUARD, false) == true) {
            // A count lets two requests in a row both register: launch takes it from 0 to 1 and a
            // later notification tap to 2, and each is a new state value observers see.
            openGuardRequests.intValue++
        }
    }

    /** What `by viewModels()` expands to, with the activity's store, extras and the given factory. */
    private inline fun <reified VM : ViewModel> viewModel(noinline factory: () -> androidx.lifecycle.ViewModelProvider.Factory) =
        ViewModelLazy(VM::class, MainActivityStoreProvider(this), factory, MainActivityExtrasProvider(null, this))
}
