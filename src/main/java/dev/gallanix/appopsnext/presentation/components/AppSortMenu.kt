/*
 * Provides the sort control for app lists: an icon button opens a dropdown of every sort order,
 * with a radio mark on the current one. Only the expanded flag is held locally, while the selected
 * order comes from the caller and each pick goes back to it through onOrderChange.
 */
package dev.gallanix.appopsnext.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.AppSortOrder

/**
 * Sort button with a menu of every [AppSortOrder]; picking one closes the menu.
 */
@Composable
fun AppSortMenu(
    currentOrder: AppSortOrder,
    onOrderChange: (AppSortOrder) -> Unit,
) {
    // Uses plain remember, so the menu does not reopen after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(
                painter = painterResource(R.drawable.ic_ph_sort_descending),
                contentDescription = stringResource(R.string.app_list_sort),
            )
        }
        // Tapping outside or pressing back closes the menu without changing the order.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            AppSortOrder.entries.forEach { order ->
                DropdownMenuItem(
                    text = { Text(stringResource(sortOrderLabel(order))) },
                    onClick = {
                        expanded = false
                        onOrderChange(order)
                    },
                    leadingIcon = { RadioButton(selected = order == currentOrder, onClick = null) },
                )
            }
        }
    }
}

/**
 * A when with no else branch, so a new sort order does not compile until it has a label here.
 */
private fun sortOrderLabel(order: AppSortOrder): Int = when (order) {
    AppSortOrder.NAME -> R.string.app_list_sort_name
    AppSortOrder.INSTALL_TIME -> R.string.app_list_sort_install_time
    AppSortOrder.UPDATE_TIME -> R.string.app_list_sort_update_time
}
