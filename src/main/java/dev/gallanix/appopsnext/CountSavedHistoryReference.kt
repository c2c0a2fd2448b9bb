/*
 * Adapts a SettingsViewModel into a function that passes an optional date range, null included, to
 * countSavedHistory and returns that count.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SavedHistoryDateRange
import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class CountSavedHistoryReference(private val viewModel: SettingsViewModel) :
    (SavedHistoryDateRange?) -> Int {
    override fun invoke(range: SavedHistoryDateRange?): Int = viewModel.countSavedHistory(range)
}
