/*
 * Draws the header above the per-app statistics list. It shows one row with a single-line caption,
 * built from the chosen permission and time range, next to a button that opens a sort menu, and a
 * line with the app count below that row. The caller owns the expanded flag and the sort order as
 * MutableState, so the button, the menu and its items all read and write the same values.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.history.model.displayName

@Composable
internal fun LazyItemScope.AppStatisticsHeader(
    summaries: List<AppHistorySummary>,
    permission: HistoryPermission,
    timeRange: HistoryTimeRange,
    sortMenuExpanded: MutableState<Boolean>,
    sortOrder: MutableState<HistoryAppSort>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the caption the width the button leaves. With maxLines 1 and Ellipsis,
        // a long permission name is cut short instead of pushing the button out of the row.
        Text(
            text = stringResource(
                R.string.history_apps_context,
                permission.displayName(),
                stringResource(contextLabelRes(timeRange))
            ),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The Box anchors the DropdownMenu to the button so the menu opens at the button's
        // position.
        Box(contentAlignment = Alignment.TopStart) {
            // The click only opens the menu; it is closed by dismissal or by the menu items.
            OutlinedButton(onClick = { sortMenuExpanded.value = true }) {
                SortButtonLabel(sortOrder.value)
            }

            DropdownMenu(
                expanded = sortMenuExpanded.value,
                onDismissRequest = { sortMenuExpanded.value = false }
            ) {
                // Both states are passed, so choosing an entry can change the order and close the
                // menu.
                SortMenuItems(
                    sortOrder = sortOrder,
                    sortMenuExpanded = sortMenuExpanded
                )
            }
        }
    }

    // The count comes from summaries.size, so 12 summaries fill the format argument with 12.
    Text(
        text = stringResource(R.string.history_apps_count, summaries.size),
        modifier = Modifier.padding(bottom = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}
