package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names java.util.List because Kotlin List<String> erases to that type on the JVM.
 */
private class SetRuleSelectionRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(1, viewModel, TemplatesViewModel::class.java, "setRuleSelection", "setRuleSelection(Ljava/util/List;)V", 0), Function1<List<String>, Unit> {
    override fun invoke(p1: List<String>) {
        (this.receiver as TemplatesViewModel).setRuleSelection(p1)
    }
}
