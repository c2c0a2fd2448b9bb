/*
 * Turns an (index, item) key function into an index-only key lookup over items.
 */
package dev.gallanix.appopsnext.presentation.templates

internal class TemplateEditorItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
