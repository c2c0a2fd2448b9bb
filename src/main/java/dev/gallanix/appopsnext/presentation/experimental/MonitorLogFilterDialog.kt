/*
 * Shows a dialog for picking one value of a monitor log filter, or the all entry that clears it,
 * from a radio list narrowed by a search field. A tap on a row reports that row's value through
 * onSelect, and null for the all entry. Closing after a pick is left to the caller; the cancel
 * button only calls onDismiss.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

/** One choice of a log filter: the stored [value] and the [label] shown for it. */
data class MonitorFilterOption(val value: String, val label: String)

/** Picks one value of a log filter, or none ([allLabel]); the search narrows the options. */
@Composable
internal fun MonitorLogFilterDialog(
    title: String,
    searchLabel: String,
    allLabel: String,
    options: List<MonitorFilterOption>,
    selected: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * rememberSaveable keeps the query across configuration changes; it is not reset when options
     * change.
     */
    var query by rememberSaveable { mutableStateOf("") }
    /**
     * Matching ignores case and checks both the label and the stored value, so typing a raw value
     * finds an option whose label differs. A blank query keeps every option.
     */
    val visible = options.filter {
        query.isBlank() || it.label.contains(query, ignoreCase = true) || it.value.contains(query, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                CompactSearchField(value = query, onValueChange = { query = it }, label = searchLabel)
                // The list is capped at 360 dp so a long option list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // The all row is shown whatever the query and is marked when selected is null.
                    item { FilterOptionRow(allLabel, selected == null) { onSelect(null) } }
                    // Rows are keyed by option value, so values must be unique within options,
                    // because LazyColumn rejects duplicate keys.
                    items(visible, key = { it.value }) { option ->
                        FilterOptionRow(option.label, option.value == selected) { onSelect(option.value) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

@Composable
private fun FilterOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button and the row share the click handler, so a tap on either selects the
        // same value.
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
