/*
 * Backs the experimental monitor screens. It merges the stored settings, the monitor targets and
 * point settings, the controller's state and a private local state into one ExperimentalUiState.
 * It also turns user actions into repository writes or into service start and stop calls. Each
 * write runs in its own viewModelScope coroutine, so a new value reaches uiState only when the
 * repository's flow emits again. The local flow holds what no repository keeps: the battery
 * exemption read from PowerManager, the pending show-all warning and the installed apps loaded
 * once at creation.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.app.Application
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.AppOpsMonitorService
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.monitor.MonitorPointSettings
import dev.gallanix.appopsnext.monitor.MonitorThrottles
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The access monitor's switch, targets, watch points and settings, and its log. */
class ExperimentalViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<AppOpsNextApplication>()
    private val controller = app.appOpsMonitorController
    private val targetsRepository = app.monitorTargetsRepository
    private val settingsRepository = app.userSettingsRepository
    /**
     * Screen-only state that lives as long as the view model; it is merged into uiState as the
     * fifth flow of combine.
     */
    private val local = MutableStateFlow(Local())

    val logEntries: StateFlow<List<MonitorLogEntry>> = controller.entries

    /**
     * Combine emits only after each of the five flows has emitted once, so until then readers see
     * the default ExperimentalUiState. Eager sharing starts collecting all upstream flows at
     * construction and keeps them collected for the life of the view model, not only while a
     * screen observes it.
     */
    val uiState: StateFlow<ExperimentalUiState> = combine(
        settingsRepository.settings,
        targetsRepository.getTargets(),
        targetsRepository.getPointSettings(),
        controller.state,
        local,
    ) { settings, targets, points, monitor, local ->
        ExperimentalUiState(
            monitorEnabled = settings.backgroundMonitor,
            monitorStatus = monitor.status,
            partialWatch = monitor.partial,
            targets = targets,
            points = points,
            apps = local.apps,
            sortOrder = settings.appSortOrder,
            headsUp = settings.monitorHeadsUp,
            showAllOperations = settings.showAllMonitorOperations,
            allOperationsWarning = local.allOperationsWarning,
            batteryExempt = local.batteryExempt,
            batteryNoticeSuppressed = settings.suppressBatteryNotice,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ExperimentalUiState())

    /**
     * The battery exemption is read synchronously so an early merged state already carries it; the
     * app list loads in a coroutine and replaces the empty list when it arrives.
     */
    init {
        refreshBatteryExemption()
        viewModelScope.launch {
            val apps = app.installedAppsRepository.loadInstalledApps()
            local.update { it.copy(apps = apps) }
        }
    }

    /** Turns the monitor on or off; the choice also restores the monitor when the app starts. */
    fun setMonitorEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The switch is stored before the service is started or stopped, so the stored choice
            // follows the user even when starting throws, since startMonitor only logs the
            // failure.
            settingsRepository.setBackgroundMonitor(enabled)
            // The plain switch always passes false; only enableUnconfirmedMonitor starts the
            // service with unconfirmed registrations allowed.
            if (enabled) startMonitor(allowUnconfirmed = false) else AppOpsMonitorService.stop(app)
        }
    }

    /** Starts the monitor although the system does not confirm its registrations. */
    fun enableUnconfirmedMonitor() {
        viewModelScope.launch {
            settingsRepository.setBackgroundMonitor(true)
            startMonitor(allowUnconfirmed = true)
        }
    }

    fun setHeadsUp(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setMonitorHeadsUp(enabled) }
    }

    /**
     * Turning show-all on first raises the warning unless it was suppressed; asking again while
     * the warning is up confirms it.
     */
    fun setShowAllOperations(show: Boolean) {
        viewModelScope.launch {
            // Example: a call with show = true while no warning is up and the warning is not
            // suppressed only raises the flag and stores nothing; a second call with true then
            // finds warned set, clears it and stores show-all on. A call with false always clears
            // the flag and stores false.
            val warned = local.value.allOperationsWarning
            // first() reads the current stored settings once instead of collecting them.
            if (show && !warned && !settingsRepository.settings.first().suppressAllOperationsWarning) {
                local.update { it.copy(allOperationsWarning = true) }
                return@launch
            }
            local.update { it.copy(allOperationsWarning = false) }
            settingsRepository.setShowAllMonitorOperations(show)
        }
    }

    /** Confirms the warning for good and shows all operations. */
    fun suppressAllOperationsWarning() {
        viewModelScope.launch {
            // The suppression is stored first, so any later setShowAllOperations(true) skips the
            // warning; then the pending warning is cleared and show-all is stored on.
            settingsRepository.setSuppressAllOperationsWarning(true)
            local.update { it.copy(allOperationsWarning = false) }
            settingsRepository.setShowAllMonitorOperations(true)
        }
    }

    fun setOperations(packageName: String, operations: Set<String>) {
        viewModelScope.launch { targetsRepository.setOperations(packageName, operations) }
    }

    /**
     * Each point setter replaces one field through updatePoint, which hands the change to the
     * repository for this package and op pair.
     */
    fun setPointHeadsUp(packageName: String, operation: String, headsUp: Boolean?) =
        updatePoint(packageName, operation) { it.copy(headsUp = headsUp) }

    fun setPointOutcomes(packageName: String, operation: String, outcomes: MonitorOutcomes) =
        updatePoint(packageName, operation) { it.copy(outcomes = outcomes) }

    fun setPointBackgroundOnly(packageName: String, operation: String, backgroundOnly: Boolean) =
        updatePoint(packageName, operation) { it.copy(backgroundOnly = backgroundOnly) }

    /** A null throttle records every access; a value outside the allowed range is ignored. */
    fun setThrottle(packageName: String, operation: String, throttle: Int?) {
        // An invalid value returns before any coroutine starts, so the stored throttle stays as it
        // was.
        if (throttle != null && !MonitorThrottles.isValid(throttle)) return
        updatePoint(packageName, operation) { it.copy(throttleSeconds = throttle) }
    }

    fun refreshBatteryExemption() {
        // Without a PowerManager the app counts as exempt, which keeps the battery notice hidden
        // because showBatteryNotice needs batteryExempt to be false.
        val exempt = app.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(app.packageName) ?: true
        local.update { it.copy(batteryExempt = exempt) }
    }

    fun dismissBatteryNotice() {
        // Stored for good: once set, showBatteryNotice stays false whatever the exemption.
        viewModelScope.launch { settingsRepository.setSuppressBatteryNotice(true) }
    }

    fun clearLog() = controller.clearLog()

    private fun updatePoint(
        packageName: String,
        operation: String,
        change: (MonitorPointSettings) -> MonitorPointSettings,
    ) {
        viewModelScope.launch { targetsRepository.updatePoint(packageName, operation, change) }
    }

    private fun startMonitor(allowUnconfirmed: Boolean) {
        // An exception thrown while starting the service is caught and written to the diagnostic
        // log under LOG_SOURCE rather than failing the coroutine; the stored monitor switch is
        // left on.
        runCatching { AppOpsMonitorService.start(app, allowUnconfirmed) }
            .onFailure { app.diagnosticLogRepository.error(LOG_SOURCE, "Unable to start the monitor.", it) }
    }

    /**
     * Defaults match ExperimentalUiState's: exempt until PowerManager says otherwise, no warning
     * pending, no apps yet.
     */
    private data class Local(
        val batteryExempt: Boolean = true,
        val allOperationsWarning: Boolean = false,
        val apps: List<InstalledApp> = emptyList(),
    )

    private companion object {
        /**
         * Source tag for the diagnostic log entries this view model writes.
         */
        const val LOG_SOURCE = "Monitor"
    }
}
