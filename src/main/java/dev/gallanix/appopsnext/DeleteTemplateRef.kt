package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the String straight to deleteTemplate on the captured view model; nothing is checked
 * here.
 */
private class DeleteTemplateRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "deleteTemplate", "deleteTemplate(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) {
        (this.receiver as TemplatesViewModel).deleteTemplate(p1)
    }
}
