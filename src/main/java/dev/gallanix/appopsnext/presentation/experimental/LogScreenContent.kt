package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import java.time.ZoneId

internal class LogScreenContent(
    private val packageFilter: MutableState<String?>,
    private val filterDialog: MutableState<String?>,
    private val appsByPackage: Map<String, InstalledApp>,
    private val operationFilter: MutableState<String?>,
    private val outcome: MutableState<MonitorOutcomes>,
    private val rows: State<List<LogRow>?>,
    private val entries: List<MonitorLogEntry>,
    private val zoneId: ZoneId,
    private val onOpenApp: (InstalledApp) -> Unit,
) {
    /**
     * Each state value is read during composition, so changing a filter recomposes this list.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The filter header is always the first item, so it scrolls with the rows and still
            // shows when rows are null.
            item {
                FilterHeader(filterDialog, packageFilter, appsByPackage, operationFilter, outcome)
            }

            // While rows is null, only the header is shown; neither the empty state nor any row
            // appears.
            val rows = rows.value ?: return@LazyColumn
            if (rows.isEmpty()) item { EmptyLogState(entries) }

            // LazyColumn requires every key to be unique, so two rows with the same key would
            // crash the list.
            items(rows, key = { it.key }) { row ->
                when (row) {
                    is LogRow.Day -> DayHeader(row.date)
                    is LogRow.Access -> {
                        // Link the app only when it is the same uid that made the access.
                        val app = appsByPackage[row.entry.packageName]
                            ?.takeIf { it.uid == row.entry.uid }
                        AccessRow(row.entry, app, zoneId, onOpenApp)
                    }
                }
            }
        }
    }
}
