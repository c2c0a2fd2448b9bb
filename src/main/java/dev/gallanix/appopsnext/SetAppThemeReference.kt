/*
 * Adapts a SettingsViewModel into an (AppTheme) -> Unit value, and each call passes the theme
 * unchanged to setAppTheme.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel
import dev.gallanix.appopsnext.settings.AppTheme

/** See [SetPermissionOrderReference]. */
internal class SetAppThemeReference(private val viewModel: SettingsViewModel) : (AppTheme) -> Unit {
    override fun invoke(theme: AppTheme) = viewModel.setAppTheme(theme)
}
