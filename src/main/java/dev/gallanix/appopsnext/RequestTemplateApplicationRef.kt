/*
 * Adapts BatchOperationsViewModel.requestTemplateApplication into a two-argument function value.
 * It passes one permission template and the list of apps it targets through as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

internal class RequestTemplateApplicationRef(
    private val viewModel: BatchOperationsViewModel,
) : Function2<PermissionTemplate, List<InstalledApp>, Unit> {
    override fun invoke(template: PermissionTemplate, apps: List<InstalledApp>) {
        viewModel.requestTemplateApplication(template, apps)
    }
}
