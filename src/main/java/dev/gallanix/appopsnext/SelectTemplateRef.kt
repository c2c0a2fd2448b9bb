package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to selectTemplate; the name and JVM signature strings must match that method.
 */
private class SelectTemplateRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "selectTemplate", "selectTemplate(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) {
        (this.receiver as TemplatesViewModel).selectTemplate(p1)
    }
}
