/*
 * Provides shared pieces for list screens in multi-select mode. A Saver stores a set of selected
 * string keys as an ArrayList so it can survive saved state, and restoring turns the list back
 * into a set. The bar holds no state of its own: the counts come from the caller, clearing calls
 * back to the caller, and applyContent fills the action row.
 */
package dev.gallanix.appopsnext.presentation.batch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

/** Saves a selection of names (package names, selection keys) as a list a Bundle can hold. */
val stringSelectionSaver: Saver<Set<String>, ArrayList<String>> = Saver(
    save = { ArrayList(it) },
    restore = { it.toSet() },
)

/**
 * Bar under a list in selection mode: how many items are chosen (in all and among the visible
 * ones), a way out of the selection, and the caller's apply action.
 */
@Composable
fun BatchSelectionControls(
    selectedTotal: Int,
    selectedVisibleCount: Int,
    visibleCount: Int,
    applyContent: @Composable () -> Unit,
    onClearSelection: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The string receives three numbers in this order: the total selected, the
                // selected among visible items, and the visible count. For example, 5, 2 and 10.
                // The weight gives the text all the spare width and pushes the cancel button to
                // the end.
                Text(
                    text = stringResource(
                        R.string.batch_selected_count,
                        selectedTotal,
                        selectedVisibleCount,
                        visibleCount,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Only reports the request, and the caller is the one that empties the selection.
                TextButton(onClick = onClearSelection) {
                    Text(stringResource(R.string.batch_cancel_selection))
                }
            }
            // Packs whatever the caller supplies against the end edge with 8 dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                applyContent()
            }
        }
    }
}
