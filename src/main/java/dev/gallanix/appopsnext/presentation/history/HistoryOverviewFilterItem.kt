package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HistoryOverviewFilterItem(
  private val timeRange: HistoryTimeRange,
  private val uiState: HistoryUiState,
  private val onTimeRangeChange: (HistoryTimeRange) -> Unit,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    HistoryFilterBar(
      timeRange,
      HistoryTimeRange.available(uiState.saveIndividualHistory),
      onTimeRangeChange,
    )
  }
}
