/*
 * Draws the heading above a history timeline's interval records, followed by a note whose wording
 * comes from two flags. The top padding depends on whether the timeline holds any individual
 * events.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

@Composable
internal fun IntervalsHeader(
    timeline: HistoryTimeline,
    hasIndividualRecords: Boolean,
    savingIndividualRecords: Boolean
) {
    // Top padding is 0 dp when timeline.individual is empty and 8 dp otherwise. The bottom padding
    // is always 12 dp.
    Column(
        modifier = Modifier.padding(top = if (timeline.individual.isEmpty()) 0.dp else 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = stringResource(R.string.history_intervals_header),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // The note depends on whether individual records exist and are still being saved
        Text(
            text = stringResource(
                if (!hasIndividualRecords) {
                    // Chosen whenever hasIndividualRecords is false, whatever
                    // savingIndividualRecords says.
                    R.string.history_intervals_only_note
                } else if (savingIndividualRecords) {
                    // Individual records exist and savingIndividualRecords is true.
                    R.string.history_intervals_gap_note
                } else {
                    // Individual records exist and savingIndividualRecords is false.
                    R.string.history_intervals_older_note
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
