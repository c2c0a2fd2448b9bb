package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the list as it is to setRuleOrder; no copy or reordering happens here.
 */
private class SetRuleOrderRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "setRuleOrder", "setRuleOrder(Ljava/util/List;)V", 0), Function1<List<String>, Unit> {
    override fun invoke(p1: List<String>) {
        (this.receiver as TemplatesViewModel).setRuleOrder(p1)
    }
}
