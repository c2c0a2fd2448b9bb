/*
 * Binds a compact switch to the monitor-enabled flag in uiState and forwards each toggle to
 * onMonitorChange.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.presentation.components.CompactSwitch

/** 监控生效 [Switch]。 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun MonitorSwitchContent(
    uiState: ExperimentalUiState,
    onMonitorChange: (Boolean) -> Unit,
) {
    // The switch is disabled while a change is busy or when targetCount is 0.
    CompactSwitch(
        checked = uiState.monitorEnabled,
        onCheckedChange = onMonitorChange,
        enabled = !uiState.monitorBusy && uiState.targetCount > 0,
    )
}
