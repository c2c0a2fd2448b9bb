/*
 * Turns a key function of index and template into an index-only one, reading the template from
 * items at each call.
 */
package dev.gallanix.appopsnext.presentation.templates

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

internal class TemplateListItemKey(
    private val key: (Int, PermissionTemplate) -> Any,
    private val items: List<PermissionTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
