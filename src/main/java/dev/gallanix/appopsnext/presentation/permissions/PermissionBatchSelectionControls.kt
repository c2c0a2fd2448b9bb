/*
 * Draws a mode picker and an apply button side by side in a row, for running one mode change on a
 * list of targets. The picker writes straight into the shared batchMode state, so whoever handles
 * the batch callback reads the chosen mode from that same state.
 */
package dev.gallanix.appopsnext.presentation.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.presentation.app_detail.EditableModeMenu
import dev.gallanix.appopsnext.presentation.app_detail.modeLabel

@Composable
internal fun RowScope.PermissionBatchSelectionControls(
    canEdit: Boolean,
    batchMode: MutableState<AppOpMode>,
    onBatchRequested: (String, List<BatchOperationTarget>) -> Unit,
    title: String,
    targets: List<BatchOperationTarget>,
) {
    EditableModeMenu(
        currentMode = batchMode.value,
        enabled = canEdit,
        onModeSelected = remember(batchMode) { { _, mode -> batchMode.value = mode } },
        contentDescription = stringResource(
            R.string.batch_apply_mode_value,
            modeLabel(batchMode.value),
        ),
    )
    Button(
        onClick = remember(onBatchRequested, title, targets) {
            { onBatchRequested(title, targets) }
        },
        enabled = targets.isNotEmpty() && canEdit,
    ) {
        BatchApplyButtonLabel()
    }
}

@Composable
private fun BatchApplyButtonLabel() {
    Text(stringResource(R.string.batch_apply_short))
}
