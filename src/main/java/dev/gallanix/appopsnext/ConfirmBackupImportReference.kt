/*
 * Adapts a SettingsViewModel into a no-argument function value, and each call of it runs
 * confirmBackupImport once.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class ConfirmBackupImportReference(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmBackupImport()
}
