package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Passes events to SevenDayHistoryChart as is. This section does no filtering of its own.
 */
@Composable
internal fun ChartSection(
    events: List<ResolvedHistoryEvent>
) {
    SevenDayHistoryChart(
        events = events,
        modifier = Modifier.padding(bottom = 12.dp)
    )
}
