package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Passes chartEvents to SevenDayHistoryChart as is. This item does no filtering of its own.
 */
private class SevenDayChartItem(
    private val chartEvents: List<ResolvedHistoryEvent>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SevenDayHistoryChart(
            events = chartEvents,
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }
}
