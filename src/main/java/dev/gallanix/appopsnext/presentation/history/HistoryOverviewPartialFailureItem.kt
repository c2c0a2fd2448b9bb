package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

private class HistoryOverviewPartialFailureItem(
  private val uiState: HistoryUiState,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // partialFailureCount fills the format argument of the history_partial_failure string.
    HistoryStatusCard(stringResource(R.string.history_partial_failure, uiState.partialFailureCount))
  }
}
