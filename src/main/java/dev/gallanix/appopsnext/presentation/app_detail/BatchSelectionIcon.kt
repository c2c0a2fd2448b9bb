/*
 * Picks the batch action icon from the current selection mode. While selecting, it shows a close
 * icon labelled as cancelling the selection; otherwise it shows a checklist icon labelled as the
 * batch action.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R

@Composable
internal fun BatchSelectionIcon(batchSelectionMode: MutableState<Boolean>) {
    // Reading batchSelectionMode.value here makes the icon recompose whenever the mode flips.
    Icon(
        painter = painterResource(
            id = if (batchSelectionMode.value) {
                R.drawable.ic_ph_x
            } else {
                R.drawable.ic_ph_list_checks
            },
        ),
        contentDescription = stringResource(
            id = if (batchSelectionMode.value) {
                R.string.batch_cancel_selection
            } else {
                R.string.batch_action
            },
        ),
    )
}
