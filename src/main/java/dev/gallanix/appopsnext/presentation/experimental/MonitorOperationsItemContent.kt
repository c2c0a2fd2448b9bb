/*
 * Renders one selectable row of a lazy operations list, reading its entry by index from
 * visibleOptions. The row keeps no state of its own: it sends a new selection set through
 * onSelectionChange and relies on the caller to pass the updated set back in as selected.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Row for one operation: tapping the row or its checkbox toggles it in the selection. */
@Composable
internal fun LazyItemScope.MonitorOperationsItemContent(
    visibleOptions: List<Pair<String, String>>,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    index: Int,
) {
    // Each pair is (operation id, display label); only the id goes into the selection set, and
    // only the label is shown. An index outside visibleOptions throws.
    val (operation, label) = visibleOptions[index]
    val isChecked = operation in selected
    Column {
        ListItem(
            headlineContent = {
                Text(
                    text = label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            },
            modifier = Modifier.clickable {
                // A row tap toggles from the current isChecked; for example, with selected {A},
                // tapping A sends {} and tapping B sends {A, B}.
                onSelectionChange(
                    if (isChecked) selected - operation else selected + operation,
                )
            },
            trailingContent = {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { checked ->
                        onSelectionChange(
                            if (checked) selected + operation else selected - operation,
                        )
                    },
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // Dividers only between rows, not after the last one.
        if (index < visibleOptions.lastIndex) {
            // The divider is inset 24dp on both sides; with a single option, index 0 equals
            // lastIndex, so no divider is drawn.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 24.dp))
        }
    }
}
