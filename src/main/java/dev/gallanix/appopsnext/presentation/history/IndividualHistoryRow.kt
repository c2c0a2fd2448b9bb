/*
 * Draws one entry of the individual-access timeline, marking where its line starts and ends.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun LazyItemScope.IndividualHistoryRow(
    items: List<ResolvedHistoryEvent>,
    timeline: HistoryTimeline,
    onAppSelected: (InstalledApp) -> Unit,
    index: Int
) {
    // items[index] throws if index is outside items.
    val event = items[index]
    val isFirst = index == 0
    // isLast uses timeline.individual's last index, so the connecting line ends at that list's
    // final entry.
    val isLast = index == timeline.individual.lastIndex
    TimelineHistoryItem(
        event = event,
        isFirst = isFirst,
        isLast = isLast,
        onAppSelected = {
            onAppSelected(event.app)
        }
    )
}
