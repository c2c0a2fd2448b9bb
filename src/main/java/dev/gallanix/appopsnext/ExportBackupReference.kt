/*
 * Adapts a SettingsViewModel into a (Uri) -> Unit value, and each call passes the Uri unchanged to
 * exportBackup.
 */
package dev.gallanix.appopsnext

import android.net.Uri
import dev.gallanix.appopsnext.presentation.settings.SettingsViewModel

/** See [SetPermissionOrderReference]. */
internal class ExportBackupReference(private val viewModel: SettingsViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.exportBackup(uri)
}
