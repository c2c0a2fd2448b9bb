/*
 * Renders the time range filter bar. It offers only the ranges available for the current
 * individual-history saving setting and passes each selection to the callback.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HistoryOverviewFilterItem(
    timeRange: HistoryTimeRange,
    uiState: HistoryUiState,
    onTimeRangeChange: (HistoryTimeRange) -> Unit,
) {
    HistoryFilterBar(
        timeRange,
        HistoryTimeRange.available(uiState.saveIndividualHistory),
        onTimeRangeChange,
        Modifier.padding(bottom = 8.dp),
    )
}
