/*
 * Wraps a SettingsViewModel as a no-argument function value, and every call of it runs
 * dismissBackup.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class DismissBackupReference(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissBackup()
}
