/*
 * Exposes PermissionBrowserViewModel.request as a two-argument function value. A caller holding
 * only this callback passes an installed app and an AppOpMode, and both go through unchanged and
 * in the same order.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.permissions.PermissionBrowserViewModel

internal class RequestPermissionReference(
    private val viewModel: PermissionBrowserViewModel,
) : (InstalledApp, AppOpMode) -> Unit {
    override fun invoke(app: InstalledApp, mode: AppOpMode) = viewModel.request(app, mode)
}
