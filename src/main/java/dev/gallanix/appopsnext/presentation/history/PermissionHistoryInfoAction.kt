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
 * A click only sets showInformationState to true; the information dialog sets it back to false.
 */
@Composable
internal fun RowScope.PermissionHistoryInfoAction(
    showInformationState: MutableState<Boolean>,
) {
    IconButton(
        onClick = { showInformationState.value = true },
        content = { Icon(painterResource(R.drawable.ic_action_info), stringResource(R.string.history_information)) },
    )
}
