/*
 * Adapts a SettingsViewModel into a (String, Boolean) -> Unit value that forwards the op name and
 * then the saved flag to setHistoryOperationSaved.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class SetHistoryOperationSavedReference(private val viewModel: SettingsViewModel) :
    (String, Boolean) -> Unit {
    override fun invoke(
        op: String,
        saved: Boolean,
    ) = viewModel.setHistoryOperationSaved(op, saved)
}
