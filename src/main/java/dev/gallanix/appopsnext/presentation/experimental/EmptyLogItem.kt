package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.monitor.MonitorLogEntry

/** Placeholder item shown when no log rows are visible; the text depends on whether any entries exist at all. */
internal class EmptyLogItem(
    private val entries: List<MonitorLogEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // No entries at all means nothing has been logged. Otherwise entries exist but the current
        // filters hide every one.
        Text(
            text =
                stringResource(
                    id =
                        if (entries.isEmpty()) R.string.monitor_log_empty else R.string.monitor_log_empty_filtered,
                ),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
