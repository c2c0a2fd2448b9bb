/*
 * Adapts a SettingsViewModel into an (AppLanguage) -> Unit value, and each call passes the
 * language unchanged to setAppLanguage.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel
import dev.gallanix.appopsnext.settings.AppLanguage

/** See [SetPermissionOrderReference]. */
internal class SetAppLanguageReference(private val viewModel: SettingsViewModel) : (AppLanguage) -> Unit {
    override fun invoke(language: AppLanguage) = viewModel.setAppLanguage(language)
}
