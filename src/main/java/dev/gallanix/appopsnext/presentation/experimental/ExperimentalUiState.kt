package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.AppOpsMonitorController
import dev.gallanix.appopsnext.monitor.MonitorPointSettings
import dev.gallanix.appopsnext.monitor.MonitorTarget

/**
 * The experimental screens' state: the monitor switch and its service, the watch targets and
 * points, the monitor settings and the battery notice.
 */
data class ExperimentalUiState(
    val monitorEnabled: Boolean = false,
    val monitorStatus: AppOpsMonitorController.Status = AppOpsMonitorController.Status.STOPPED,
    val partialWatch: Boolean = false,
    val targets: List<MonitorTarget> = emptyList(),
    val points: List<MonitorPointSettings> = emptyList(),
    val apps: List<InstalledApp> = emptyList(),
    val sortOrder: AppSortOrder = AppSortOrder.NAME,
    val headsUp: Boolean = false,
    val showAllOperations: Boolean = false,
    /** Set while the warning before showing all operations waits for an answer. */
    val allOperationsWarning: Boolean = false,
    val batteryExempt: Boolean = true,
    val batteryNoticeSuppressed: Boolean = false,
) {
    val monitorBusy: Boolean get() = monitorStatus == AppOpsMonitorController.Status.STARTING
    val targetCount: Int get() = targets.size
    val showBatteryNotice: Boolean get() = monitorEnabled && !batteryExempt && !batteryNoticeSuppressed
}
