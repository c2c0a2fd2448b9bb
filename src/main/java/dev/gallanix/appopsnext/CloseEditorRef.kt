package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity bound reference; invoke casts the stored receiver back to TemplatesViewModel to call
 * closeEditor.
 */
private class CloseEditorRef(
    viewModel: TemplatesViewModel,
) : FunctionReferenceImpl(0, viewModel, TemplatesViewModel::class.java, "closeEditor", "closeEditor()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as TemplatesViewModel).closeEditor()
    }
}
