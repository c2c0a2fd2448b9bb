/*
 * Shows when the history snapshot was last updated. It formats the epoch-millisecond timestamp as
 * a date and time and inserts it into a localized string, in small muted text.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import java.text.DateFormat
import java.util.Date

@Composable
internal fun HistoryOverviewUpdatedItem(
    updatedAt: Long,
) {
    Text(
        text = stringResource(
            R.string.history_snapshot_updated,
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updatedAt)),
        ),
        modifier = Modifier.padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
