/*
 * Adapts a SettingsViewModel into a (Boolean) -> Unit value, and each call passes hide unchanged
 * to setHideSystemApps.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class SetHideSystemAppsReference(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(hide: Boolean) = viewModel.setHideSystemApps(hide)
}
