/*
 * Renders the main navigation bar and builds the handler that runs when a destination is chosen.
 * The handler clears focus and hides the keyboard. It then resets the selected app, the history
 * permission and the statistics flag, all held in shared MutableState, and stores the new
 * destination. The handler is remembered against every constructor input, so it is rebuilt only
 * when one of them changes.
 */
package dev.gallanix.appopsnext.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.AppNavigationBar
import dev.gallanix.appopsnext.presentation.components.MainDestination

internal class NavigationBarContent(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val selectedApp: MutableState<InstalledApp?>,
    private val selectedHistoryPermissionName: MutableState<String?>,
    private val showHistoryAppStatistics: MutableState<Boolean>,
    private val onUserSelected: (Int?) -> Unit,
    private val selectedDestination: MutableState<MainDestination>,
) {
    @Composable
    fun Content() {
        // Switching tabs clears detail selections; the user filter only survives on the apps tab.
        val onDestinationSelected = remember(focusManager, keyboardController, selectedApp, selectedHistoryPermissionName, showHistoryAppStatistics, onUserSelected, selectedDestination) {
            { newDestination: MainDestination ->
                focusManager.clearFocus()
                // The controller may be null, in which case the keyboard step is skipped.
                keyboardController?.hide()
                selectedApp.value = null
                selectedHistoryPermissionName.value = null
                showHistoryAppStatistics.value = false
                if (newDestination != MainDestination.APPS) {
                    onUserSelected(null)
                }
                // This is set after all the resets, and there is no equality check, so choosing
                // the current tab again still clears its selections.
                selectedDestination.value = newDestination
            }
        }
        // Reading selectedDestination.value here makes the bar recompose when the destination
        // changes.
        AppNavigationBar(
            selectedDestination = selectedDestination.value,
            onDestinationSelected = onDestinationSelected,
        )
    }
}
