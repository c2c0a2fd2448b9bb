/*
 * Renders a settings entry whose header shows a summary and flips a caller-owned expanded flag,
 * and while that flag is true lists one switch row per operation in the recorder's saveable set.
 * Each switch reads its state from uiState.savedHistoryOperations but never edits that set; it
 * only reports requested changes through onSavedHistoryOperationChange, so the caller must supply
 * an updated uiState for a switch to move.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.HistoryArchiveRecorder

/**
 * Expandable list of operations that may be saved to the history archive.
 */
internal class SavedHistoryOperationsSection(
    private val operationsExpanded: MutableState<Boolean>,
    private val uiState: SettingsUiState,
    private val onSavedHistoryOperationChange: (String, Boolean) -> Unit,
) {
    /**
     * Calling the instance as a function draws the section; it reads operationsExpanded.value, so
     * any flip of the flag recomposes it.
     */
    @Composable
    operator fun invoke() {
        Column {
            // Header row: tapping anywhere on it inverts the expanded flag, so false becomes true
            // and the operation rows appear below.
            ListItem(
                headlineContent = {
                    Text(stringResource(R.string.settings_saved_history_operations))
                },
                supportingContent = {
                    SavedHistoryOperationsSummary(uiState)
                },
                leadingContent = null,
                trailingContent = {
                    SavedHistoryExpandIcon(operationsExpanded = operationsExpanded)
                },
                overlineContent = null,
                modifier = Modifier.clickable { operationsExpanded.value = !operationsExpanded.value },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            // Nothing past the header is emitted while collapsed, so the divider, hint and rows
            // exist only when expanded.
            if (operationsExpanded.value) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Text(
                    text = stringResource(R.string.settings_saved_history_operations_hint),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Rows follow the order of SAVEABLE_OPERATIONS, and an entry in
                // savedHistoryOperations that is not in that list gets no row.
                HistoryArchiveRecorder.SAVEABLE_OPERATIONS.forEach { operation ->
                    val enabled = operation in uiState.savedHistoryOperations
                    // The row click and the switch report the same change: with enabled true, the
                    // click sends (operation, false), and the switch sends the value it is toggled
                    // to.
                    ListItem(
                        headlineContent = {
                            SavedHistoryOperationLabel(operation)
                        },
                        supportingContent = null,
                        leadingContent = null,
                        trailingContent = {
                            SavedHistoryOperationSwitch(
                                operation = operation,
                                checked = enabled,
                                onCheckedChange = onSavedHistoryOperationChange,
                            )
                        },
                        overlineContent = null,
                        modifier = Modifier.clickable { onSavedHistoryOperationChange(operation, !enabled) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}
