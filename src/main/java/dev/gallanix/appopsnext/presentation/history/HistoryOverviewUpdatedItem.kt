package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R
import java.text.DateFormat
import java.util.Date

private class HistoryOverviewUpdatedItem(
  private val updatedAt: Long,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Text(
      text = stringResource(
        R.string.history_snapshot_updated,
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updatedAt)),
      ),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
