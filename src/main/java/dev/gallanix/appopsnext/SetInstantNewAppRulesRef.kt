/*
 * Adapts TemplatesViewModel.setInstantNewAppRules into a one-Boolean function value and forwards
 * the enabled flag as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SetInstantNewAppRulesRef(
    private val viewModel: TemplatesViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setInstantNewAppRules(enabled)
    }
}
