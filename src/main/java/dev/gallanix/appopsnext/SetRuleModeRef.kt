/*
 * Adapts TemplatesViewModel.setRuleMode into a two-argument function value. It forwards the rule's
 * stable operation name together with the new AppOpMode for that rule.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SetRuleModeRef(
    private val viewModel: TemplatesViewModel,
) : Function2<String, AppOpMode, Unit> {
    override fun invoke(stableOperationName: String, mode: AppOpMode) {
        viewModel.setRuleMode(stableOperationName, mode)
    }
}
