/*
 * Adapts a SettingsViewModel into a (Boolean) -> Unit value, and each call passes save unchanged
 * to setSaveIndividualHistory.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class SetSaveIndividualHistoryReference(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(save: Boolean) = viewModel.setSaveIndividualHistory(save)
}
