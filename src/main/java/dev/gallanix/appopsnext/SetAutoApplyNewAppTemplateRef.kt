/*
 * Adapts TemplatesViewModel.setAutoApplyNewAppTemplate into a one-Boolean function value and
 * forwards the enabled flag as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SetAutoApplyNewAppTemplateRef(
    private val viewModel: TemplatesViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoApplyNewAppTemplate(enabled)
    }
}
