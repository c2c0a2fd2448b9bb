/*
 * Adapts TemplatesViewModel.setRuleOrder into a function taking the list of operation names,
 * forwarded as given with its order kept.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class SetRuleOrderRef(
    private val viewModel: TemplatesViewModel,
) : Function1<List<String>, Unit> {
    override fun invoke(operationNames: List<String>) {
        viewModel.setRuleOrder(operationNames)
    }
}
