package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.MutableState
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import java.time.ZoneId

/**
 * Keeps the entries, newest first, that pass the current outcome, package and
 * operation filters, and turns them into log rows.
 */
internal class LogRowsSource(
    private val entries: List<MonitorLogEntry>,
    private val zoneId: ZoneId,
    private val outcome: MutableState<MonitorOutcomes>,
    private val packageFilter: MutableState<String?>,
    private val operationFilter: MutableState<String?>,
) {
    /**
     * Reversing assumes the entries are stored oldest first. The filters are read when this is
     * called, so a filter change needs another call.
     */
    suspend operator fun invoke(): List<LogRow> = entries.asReversed()
        .filter {
            // A null package or operation filter matches every entry.
            outcome.value.reports(it.allowed)
                    && (packageFilter.value == null || it.packageName == packageFilter.value)
                    && (operationFilter.value == null || it.operationName == operationFilter.value)
        }
        .logRows(zoneId)
}
