/*
 * Renders the header row of the guard events section inside a lazy list: a title that takes the
 * leftover width, then a clear button only while there are events. Reading events.value during
 * composition subscribes this item to that State, so the row recomposes when events are added or
 * removed.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.guard.GuardEvent

/**
 * The model only provides the clear action, and events is read only to check whether it is empty.
 */
@Composable
internal fun LazyItemScope.EventsSectionItem(
    model: GuardViewModel,
    events: State<List<GuardEvent>>,
) {
    Row(
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all width the button does not use, pushing the button to the
        // end of the row.
        Text(
            stringResource(R.string.guard_events_section),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        val clearEnabled = events.value.isNotEmpty()
        // With no events the button is left out entirely rather than disabled, so once
        // events.value becomes empty the row holds only the title.
        if (clearEnabled) {
            // The bound reference calls clearEvents on this same model when tapped.
            TextButton(
                onClick = model::clearEvents,
                content = {
                    Text(
                        stringResource(R.string.guard_events_clear),
                        style = MaterialTheme.typography.bodySmall,
                    )
                },
            )
        }
    }
}
