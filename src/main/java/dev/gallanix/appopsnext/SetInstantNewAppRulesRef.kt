package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and "(Z)V" signature identify setInstantNewAppRules; keep them in step with that
 * method.
 */
private class SetInstantNewAppRulesRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "setInstantNewAppRules", "setInstantNewAppRules(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as TemplatesViewModel).setInstantNewAppRules(p1)
    }
}
