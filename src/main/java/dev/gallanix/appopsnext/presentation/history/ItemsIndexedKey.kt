package dev.gallanix.appopsnext.presentation.history

private class ItemsIndexedKey(
    private val key: (Int, AppHistorySummary) -> Any,
    private val items: List<AppHistorySummary>
) : (Int) -> Any {
    /**
     * The index must be within items; the key sees index and item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
