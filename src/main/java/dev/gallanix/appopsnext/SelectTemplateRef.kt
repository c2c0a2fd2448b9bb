/*
 * Adapts TemplatesViewModel.selectTemplate into a function taking a template id string, forwarding
 * it unchanged.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SelectTemplateRef(
    private val viewModel: TemplatesViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.selectTemplate(id)
    }
}
