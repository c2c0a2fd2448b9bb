package dev.gallanix.appopsnext.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import dev.gallanix.appopsnext.presentation.permissions.PermissionListContent

/** The permissions tab of the app list: the searchable list of operations. */
@Composable
internal fun AppOpsPermissionSearchContent(
    permissionSearchQuery: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onPermissionSelected: (String) -> Unit,
) {
    // Both callbacks are remembered against what they capture, so the list receives the same
    // lambda instances across recompositions until a key changes.
    PermissionListContent(
        searchQuery = permissionSearchQuery.value,
        onSearchQueryChange = remember(permissionSearchQuery) { { value: String -> permissionSearchQuery.value = value } },
        // Drop focus and the keyboard before opening the selected permission.
        onPermissionSelected = remember(focusManager, keyboardController, onPermissionSelected) { { operation: String ->
            focusManager.clearFocus()
            // With no keyboard controller, only focus is cleared.
            keyboardController?.hide()
            onPermissionSelected(operation)
        } },
    )
}
