/*
 * Renders a settings card with the saved-history entry and a link to the experimental features
 * screen, separated by a divider. The class only stores the UI state and two navigation callbacks,
 * and its invoke extension on LazyItemScope draws the card when called inside a lazy list item.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R

internal class SavedHistoryItemContent(
    private val uiState: SettingsUiState,
    private val onOpenSavedHistory: () -> Unit,
    private val onOpenExperimental: () -> Unit
) {
        @Composable
        operator fun LazyItemScope.invoke() {
            SettingsGroup {
              // SavedHistoryEntry receives the same state and callback, so its clicks go straight
              // to onOpenSavedHistory.
              SavedHistoryEntry(uiState, onOpenSavedHistory)
                SettingsGroupDivider()

                // The transparent container lets the group's own background show through, and a
                // click anywhere on the row, not just on the badge, triggers onOpenExperimental.
                ListItem(
                  headlineContent = { Text(stringResource(R.string.experimental_title)) },
                  supportingContent = { Text(stringResource(R.string.settings_experimental_summary)) },
                  leadingContent = { Icon(Icons.Outlined.Science, contentDescription = null) },
                  trailingContent = { Text(stringResource(R.string.experimental_entry_badge)) },
                  modifier = Modifier.clickable(onClick = onOpenExperimental),
                  colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }
}
