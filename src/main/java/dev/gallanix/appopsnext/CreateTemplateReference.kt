/*
 * Adapts a TemplatesViewModel into a (String) -> Unit value, and each call passes the name
 * unchanged to createTemplate.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.templates.TemplatesViewModel

/** See [SetPermissionOrderReference]. */
internal class CreateTemplateReference(private val viewModel: TemplatesViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.createTemplate(name)
}
