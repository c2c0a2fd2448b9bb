package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches Function2: the String and the AppOpMode reach setRuleMode in the same order.
 */
private class SetRuleModeRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(2, viewModel, TemplatesViewModel::class.java, "setRuleMode", "setRuleMode(Ljava/lang/String;Ldev/gallanix/appopsnext/appops/command/AppOpMode;)V", 0), Function2<String, AppOpMode, Unit> {
    override fun invoke(p1: String, p2: AppOpMode) {
        (this.receiver as TemplatesViewModel).setRuleMode(p1, p2)
    }
}
