/*
 * Adapts a SettingsViewModel into a function that hands an optional date range, null included,
 * unchanged to deleteSavedHistory.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SavedHistoryDateRange
import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class DeleteSavedHistoryReference(private val viewModel: SettingsViewModel) :
    (SavedHistoryDateRange?) -> Unit {
    override fun invoke(range: SavedHistoryDateRange?) = viewModel.deleteSavedHistory(range)
}
