package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PermissionHistoryFilterItem(
    private val timeRange: HistoryTimeRange,
    private val savingIndividualRecords: Boolean,
    private val onTimeRangeChange: (HistoryTimeRange) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The offered ranges depend on savingIndividualRecords, so changing that setting changes
        // the list. The 12 dp bottom padding spaces the bar from what follows.
        HistoryFilterBar(
            selected = timeRange,
            available = HistoryTimeRange.available(savingIndividualRecords),
            onSelected = onTimeRangeChange,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}
