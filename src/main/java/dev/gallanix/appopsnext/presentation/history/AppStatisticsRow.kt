/*
 * Renders one entry of the app statistics list by index, giving it a click action that reports the
 * app and first and last flags for its position.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun LazyItemScope.AppStatisticsRow(
    items: List<AppHistorySummary>,
    onAppSelected: (InstalledApp) -> Unit,
    sortedSummaries: List<AppHistorySummary>,
    index: Int
) {
    // index must be valid for items. isLast uses sortedSummaries, so with 5 entries only index 4
    // is marked last.
    val summary = items.get(index)
    // Keyed on the callback and summary, the same action object is reused across recompositions
    // until either changes.
    val selectApp = remember(onAppSelected, summary) {
        SelectAppAction(onAppSelected, summary)
    }

    HistoryAppStatisticsItem(
        summary = summary,
        onClick = selectApp,
        isFirst = index == 0,
        isLast = index == sortedSummaries.lastIndex
    )
}
