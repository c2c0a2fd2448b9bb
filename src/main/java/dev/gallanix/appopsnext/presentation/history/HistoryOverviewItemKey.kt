package dev.gallanix.appopsnext.presentation.history

internal class HistoryOverviewItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, and keys must be unique per item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
