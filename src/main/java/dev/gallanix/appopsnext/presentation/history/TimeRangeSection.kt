/*
 * Wraps HistoryFilterBar to pick a time range.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TimeRangeSection(
    selected: HistoryTimeRange,
    savingIndividualRecords: Boolean,
    onSelected: (HistoryTimeRange) -> Unit,
) {
    // The ranges offered come from HistoryTimeRange.available, so whether individual records are
    // saved decides which choices appear.
    HistoryFilterBar(
        selected = selected,
        available = HistoryTimeRange.available(savingIndividualRecords),
        onSelected = onSelected,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}
