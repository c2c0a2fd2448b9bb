/*
 * Restarts the background app-ops monitor service when the saved user settings ask for it and the
 * monitor controller reports that it is not running. A failure while reading the settings counts
 * as the setting being off. A failure to start the service is written to the diagnostic log
 * instead of being thrown.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.monitor.AppOpsMonitorService
import kotlinx.coroutines.flow.first

internal class MainActivityRestoreBackgroundMonitor(
    private val application: AppOpsNextApplication,
    private val activity: MainActivity,
) {
    suspend fun restore() {
        val backgroundMonitor = runCatching {
            this.application.userSettingsRepository.settings.first().backgroundMonitor
        }.getOrDefault(defaultValue = false)
        // Both checks must pass before start is attempted: the setting must be on, and the
        // controller must not report the monitor as running.
        if (!backgroundMonitor || this.application.appOpsMonitorController.isRunning()) {
            return
        }
        // The second parameter of start keeps its default value.
        runCatching { AppOpsMonitorService.start(this.activity) }
            .onFailure { throwable ->
                this.application.diagnosticLogRepository.error(
                    "Monitor",
                    "Unable to restore the background monitor.",
                    throwable,
                )
            }
    }
}
