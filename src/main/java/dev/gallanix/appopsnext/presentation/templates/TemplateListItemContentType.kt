/*
 * Gives every template row the content type null; reading items[index] first makes an out-of-range
 * index throw.
 */
package dev.gallanix.appopsnext.presentation.templates

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

internal class TemplateListItemContentType(
    private val items: List<PermissionTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
