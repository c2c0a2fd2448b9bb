/*
 * Adds two top-bar actions, shown only when the state is ready and an app is known. One opens the
 * template picker and the other toggles batch selection mode. Both work by writing to MutableState
 * holders owned by the caller, so the screen that observes those holders reacts to each change.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun RowScope.AppDetailActions(
    uiState: AppDetailUiState,
    app: InstalledApp?,
    showTemplatePicker: MutableState<Boolean>,
    batchSelectionMode: MutableState<Boolean>,
    selectedBatchKeys: MutableState<Set<String>>,
) {
    // While the state is still loading, or when no app is available, the actions row stays empty.
    if (uiState is AppDetailUiState.Ready && app != null) {
        // The lambda is remembered per holder, so recompositions reuse the same instance. It only
        // sets the flag to true and never resets it; closing the picker is left to whoever
        // observes the flag.
        val setShowTemplatePicker = remember(showTemplatePicker) { { showTemplatePicker.value = true } }
        IconButton(
            onClick = setShowTemplatePicker,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_ph_note_pencil),
                contentDescription = stringResource(R.string.batch_apply_template),
            )
        }
        // Toggling selection mode always clears the current selection.
        val onBatchAction = remember(batchSelectionMode, selectedBatchKeys) {
            {
                batchSelectionMode.value = !batchSelectionMode.value
                selectedBatchKeys.value = emptySet()
                Unit
            }
        }
        IconButton(
            onClick = onBatchAction,
        ) {
            BatchSelectionIcon(batchSelectionMode)
        }
    }
}
