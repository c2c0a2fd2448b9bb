/*
 * Adapts an AppDetailViewModel into an (InstalledApp) -> Unit value, and each call passes the app
 * unchanged to selectApp.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class SelectAppReference(private val viewModel: AppDetailViewModel) : (InstalledApp) -> Unit {
    override fun invoke(app: InstalledApp) = viewModel.selectApp(app)
}
