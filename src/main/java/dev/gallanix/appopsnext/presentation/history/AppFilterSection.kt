/*
 * Draws the header row of the history timeline: the section title on one side and the app filter
 * button on the other. The button only raises a flag held by the caller, and some other part of
 * the UI reacts to that flag.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

/**
 * showAppFilter is owned by the caller. This section only writes it when the button is clicked.
 */
@Composable
internal fun AppFilterSection(
    appFilterLabel: String,
    appFilter: String?,
    showAppFilter: androidx.compose.runtime.MutableState<Boolean>
) {
    // SpaceBetween pushes the title to the start and the filter button to the end of the
    // full-width row.
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
    ) {
        // The timeline title is semi-bold, on top of the titleMedium style.
        Text(
            androidx.compose.ui.res.stringResource(R.string.history_timeline_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
        // The button shows the filtered state whenever appFilter is non-null. A click only
        // sets showAppFilter to true; the app filter dialog clears it.
        HistoryAppFilterButton(
            appFilterLabel = appFilterLabel,
            isFiltered = appFilter != null,
            onClick = {
                showAppFilter.value = true
            }
        )
    }
}
