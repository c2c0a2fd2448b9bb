/*
 * Adapts TemplatesViewModel.setRuleSelection into a function taking the list of selected operation
 * names, forwarded as given.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SetRuleSelectionRef(
    private val viewModel: TemplatesViewModel,
) : Function1<List<String>, Unit> {
    override fun invoke(operationNames: List<String>) {
        viewModel.setRuleSelection(operationNames)
    }
}
