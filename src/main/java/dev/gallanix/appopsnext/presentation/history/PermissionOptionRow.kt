/*
 * Draws one selectable row of the permission list, with the display name, the shellOperationName
 * beneath it and a trailing checkbox. Clicking the row and ticking the checkbox both call
 * toggleSelection, so either path flips the same entry in the shared draft set.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.history.model.displayName

internal class PermissionOptionRow(
    private val items: List<HistoryPermission>,
    private val draftSelection: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list count, which is the size of this same list, so it
        // stays in range.
        val permission = items[index]
        val permissionName = permission.shellOperationName
        // Selection is stored by shellOperationName, not by the permission object.
        val selected = permissionName in draftSelection.value
        val modifier = Modifier
            .clickable { draftSelection.toggleSelection(permissionName) }
        ListItem(
            headlineContent = { Text(permission.displayName()) },
            modifier = modifier,
            supportingContent = { Text(permission.shellOperationName) },
            trailingContent = {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { draftSelection.toggleSelection(permissionName) },
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

// Adds the operation to the draft selection, or removes it if it is already selected.
private fun MutableState<Set<String>>.toggleSelection(permissionName: String) {
    // Builds a new set instead of changing the old one in place, and assigning it as the new value
    // lets the state report the change; for example, {A, B} toggling B gives {A}, and toggling C
    // gives {A, B, C}.
    value = if (permissionName in value) value - permissionName else value + permissionName
}
