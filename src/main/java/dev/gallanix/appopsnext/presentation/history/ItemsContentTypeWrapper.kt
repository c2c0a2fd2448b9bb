/*
 * Adapts a per-item content-type function into the index-based form that lazy list items takes, by
 * looking up items[index].
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class ItemsContentTypeWrapper(
    private val contentType: (item: HistoryPermission) -> Any?,
    private val items: List<HistoryPermission>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
