/*
 * Adds two icon buttons to the caller's row. Neither button opens anything itself, so any dialog
 * appears only when the caller reacts to the states it passed in.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

/**
 * Permission management comes first, then information. Each button only sets its flag to true;
 * the dialog it opens resets it.
 */
@Composable
internal fun RowScope.HistoryOverviewActions(
    showPermissionManagementState: MutableState<Boolean>,
    showInformationState: MutableState<Boolean>,
) {
    // The string resource is the icon's content description, which screen readers announce.
    IconButton(
        onClick = { showPermissionManagementState.value = true },
        content = { Icon(painterResource(R.drawable.ic_action_edit_list), stringResource(R.string.history_manage_permissions)) },
    )
    // This uses the same icon and label as PermissionHistoryInfoAction, so both screens present
    // information the same way.
    IconButton(
        onClick = { showInformationState.value = true },
        content = { Icon(painterResource(R.drawable.ic_action_info), stringResource(R.string.history_information)) },
    )
}
