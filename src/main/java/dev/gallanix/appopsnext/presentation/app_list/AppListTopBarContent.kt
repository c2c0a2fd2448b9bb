/*
 * Builds the app list top bar, with a title that may have a user picker beneath it and actions
 * that depend on the active tab. All state comes from the caller through uiState and the flags.
 * Every interaction is reported back through callbacks rather than held here. The permission tab
 * gets an info button, and the app tab gets the sort menu and a batch selection toggle.
 */
package dev.gallanix.appopsnext.presentation.app_list

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.presentation.components.AppSortMenu
import dev.gallanix.appopsnext.ui.theme.mainPageHeadingWeight

/**
 * Renders the app list top bar from the state passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppListTopBar(
    uiState: AppListUiState,
    batchSelectionMode: Boolean,
    onBatchSelectionModeChange: (Boolean) -> Unit,
    onUserSelected: (Int?) -> Unit,
    permissionTab: Boolean,
    onSortOrderChange: (AppSortOrder) -> Unit,
    onPermissionInfo: () -> Unit
) {
TopAppBar(
    title = {
        Column {
            Text(
                text = stringResource(R.string.app_list_title),
                fontWeight = mainPageHeadingWeight()
            )
            // The picker appears only when there is more than one user to choose from.
            if (uiState.users.size > 1) {
                // Keyed on uiState so the lambda compares against the current currentUserId, and
                // choosing a user first leaves batch selection mode. With currentUserId 0, picking
                // 10 sends 10 and picking 0 sends null.
                val onUserPicked = remember(onBatchSelectionModeChange, onUserSelected, uiState) { { userId: Int ->
                    onBatchSelectionModeChange(false)
                    // The current user is reported as null rather than by id
                    onUserSelected(
                        if (userId == uiState.currentUserId) null else userId
                    )
                } }
                // With no explicit selection, the current user is shown as selected.
                UserPicker(
                    users = uiState.users,
                    selectedUserId = uiState.selectedUserId ?: uiState.currentUserId,
                    onUserSelected = onUserPicked
                )
            }
        }
    },
    actions = {
        if (permissionTab) {
            IconButton(
                onClick = onPermissionInfo,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_ph_info),
                    contentDescription = stringResource(R.string.permission_info_title)
                )
            }
        } else {
            AppSortMenu(
                currentOrder = uiState.sortOrder,
                onOrderChange = onSortOrderChange
            )
            // Keyed on batchSelectionMode so the lambda is rebuilt after each flip; a stale lambda
            // would keep sending the same value.
            val onBatchToggle = remember(batchSelectionMode, onBatchSelectionModeChange) { {
                onBatchSelectionModeChange(!batchSelectionMode)
            } }
            // While batch mode is on, the icon and its description switch to cancelling the
            // selection.
            IconButton(
                onClick = onBatchToggle,
                content = {
                    Icon(
                        painter = painterResource(if (batchSelectionMode) R.drawable.ic_ph_x else R.drawable.ic_ph_list_checks),
                        contentDescription = stringResource(if (batchSelectionMode) R.string.batch_cancel_selection else R.string.batch_action)
                    ) },
            )
        }
    },
    colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.surface
    )
)
}
