/*
 * Turns a per-item key function into the index-based form that lazy list items takes, by reading
 * items[index].
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class ItemsKeyWrapper(
    private val key: (item: HistoryPermission) -> Any,
    private val items: List<HistoryPermission>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
