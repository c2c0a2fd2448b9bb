/*
 * Adapts TemplatesViewModel.deleteTemplate into a function taking a template id string, forwarding
 * it unchanged on each invoke.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class DeleteTemplateRef(
    private val viewModel: TemplatesViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.deleteTemplate(id)
    }
}
