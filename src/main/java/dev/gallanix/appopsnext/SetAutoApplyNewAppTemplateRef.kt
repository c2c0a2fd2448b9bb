package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver cast in invoke holds because the constructor only ever stores a TemplatesViewModel.
 */
private class SetAutoApplyNewAppTemplateRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "setAutoApplyNewAppTemplate", "setAutoApplyNewAppTemplate(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as TemplatesViewModel).setAutoApplyNewAppTemplate(p1)
    }
}
