package dev.gallanix.appopsnext.presentation.diagnostics

import dev.gallanix.appopsnext.appops.model.AppOpsReadState
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.shizuku.model.ShizukuState

data class DiagnosticsUiState(
    val shizukuState: ShizukuState = ShizukuState.Checking,
    /** Whether [shizukuState] offers an action (see [shizukuAction]). */
    val hasShizukuAction: Boolean = false,
    val privilegedServiceState: PrivilegedServiceState = PrivilegedServiceState.Disconnected,
    val canRetryService: Boolean = false,
    val appOpsReadState: AppOpsReadState = AppOpsReadState.Idle,
    val diagnosticEventCount: Int = 0,
    val diagnosticReport: String = "",
)
