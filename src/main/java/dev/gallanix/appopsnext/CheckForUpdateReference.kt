/*
 * Wraps a SettingsViewModel as a no-argument function value, and each call forwards to its
 * checkForUpdate.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

internal class CheckForUpdateReference(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.checkForUpdate()
}
