/*
 * Adapts TemplatesViewModel.closeEditor into a no-argument function value that forwards each
 * invoke call unchanged.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

internal class CloseEditorRef(
    private val viewModel: TemplatesViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeEditor()
    }
}
