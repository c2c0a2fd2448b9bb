package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: the template comes first and the app list second, matching Function2 and the declared
 * JVM signature. The list is passed unchanged.
 */
private class RequestTemplateApplicationRef(
    viewModel: BatchOperationsViewModel,
) : FunctionReferenceImpl(2, viewModel, BatchOperationsViewModel::class.java, "requestTemplateApplication", "requestTemplateApplication(Ldev/gallanix/appopsnext/templates/model/PermissionTemplate;Ljava/util/List;)V", 0), Function2<PermissionTemplate, List<InstalledApp>, Unit> {
    override fun invoke(p1: PermissionTemplate, p2: List<InstalledApp>) {
        (this.receiver as BatchOperationsViewModel).requestTemplateApplication(p1, p2)
    }
}
