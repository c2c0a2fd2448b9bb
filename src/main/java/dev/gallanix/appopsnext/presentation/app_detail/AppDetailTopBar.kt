/*
 * Builds the detail screen's top app bar from the title, back-button and action composables. It
 * passes the app, the back callback and the shared selection state holders through unchanged.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.gallanix.appopsnext.apps.model.InstalledApp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppDetailTopBar(
    app: InstalledApp?,
    handleBack: () -> Unit,
    uiState: AppDetailUiState,
    showTemplatePicker: MutableState<Boolean>,
    batchSelectionMode: MutableState<Boolean>,
    selectedBatchKeys: MutableState<Set<String>>,
) {
    // The container color is set to the theme's surface color instead of the default. The actions
    // slot decides on its own, from uiState and app, whether to show anything at all.
    TopAppBar(
        title = {
            AppDetailTitle(app)
        },
        navigationIcon = {
            BackNavigationIcon(handleBack)
        },
        actions = {
            AppDetailActions(uiState, app, showTemplatePicker, batchSelectionMode, selectedBatchKeys)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
