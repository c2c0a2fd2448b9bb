package dev.gallanix.appopsnext.presentation.diagnostics

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.AppOpsReadCapabilities
import dev.gallanix.appopsnext.appops.model.AppOpsReadState
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogEntry
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.shizuku.model.ShizukuState
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

class DiagnosticsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<AppOpsNextApplication>()
    private val client = app.privilegedServiceClient
    private val log = app.diagnosticLogRepository
    private val appVersion: String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()

    val uiState: StateFlow<DiagnosticsUiState> = combine(
        client.shizukuState,
        client.state,
        app.appOpsRepository.readState,
        combine(app.appOpsReadCapabilities.status, app.structuredAppOpsReads.enabled, AppOpsReadCapabilities::report),
        log.entries,
    ) { shizuku, service, read, reads, entries ->
        DiagnosticsUiState(
            shizukuState = shizuku,
            hasShizukuAction = shizukuAction(shizuku) != null,
            privilegedServiceState = service,
            canRetryService = shizuku == ShizukuState.Ready && service !is PrivilegedServiceState.Connecting,
            appOpsReadState = read,
            diagnosticEventCount = entries.size,
            diagnosticReport = report(shizuku, service, read, reads, entries),
        )
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, DiagnosticsUiState())

    fun performShizukuAction() {
        when (shizukuAction(client.shizukuState.value)) {
            ShizukuAction.REQUEST_PERMISSION,
            ShizukuAction.REQUEST_AGAIN -> client.requestPermission()
            ShizukuAction.CHECK_AGAIN -> client.retry()
            null -> Unit
        }
    }

    fun retryPrivilegedService() {
        client.retry()
    }

    fun clearDiagnosticLog() {
        log.clear()
    }

    /** Plain-text report for copying: versions, the three states, then the logged events. */
    private fun report(
        shizuku: ShizukuState,
        service: PrivilegedServiceState,
        read: AppOpsReadState,
        reads: String,
        entries: List<DiagnosticLogEntry>,
    ): String = buildString {
        appendLine("App: ${getApplication<Application>().packageName} $appVersion")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Shizuku: $shizuku")
        appendLine("Privileged service: $service")
        appendLine("App-ops read: $read")
        appendLine("Reads: $reads")
        appendLine("Events: ${entries.size}")
        entries.forEach { entry ->
            appendLine("${Instant.ofEpochMilli(entry.timeMillis)} ${entry.level} ${entry.source}: ${entry.message}")
            entry.throwable?.let { append(it.stackTraceToString().prependIndent("    ")).appendLine() }
        }
    }.trimEnd()
}
