/*
 * Builds a list item with a title, a summary and a trailing switch for the show-all setting. Both
 * a tap on the row and the switch report the requested value through the same requestShowAll
 * callback. The caller keeps the current value.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

@Composable
internal fun ShowAllListItemContent(
    requestShowAll: (Boolean) -> Unit,
    showAll: Boolean,
) {
    ListItem(
        headlineContent = { Text(stringResource(R.string.monitor_all_ops_title)) },
        modifier = Modifier.clickable { requestShowAll(!showAll) },
        supportingContent = { Text(stringResource(R.string.monitor_all_ops_summary)) },
        trailingContent = { CompactSwitchContent(showAll, requestShowAll) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
