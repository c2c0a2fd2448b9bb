package dev.gallanix.appopsnext.presentation.history

private class ItemsIndexedContentType(
    private val items: List<AppHistorySummary>
) : (Int) -> Any? {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, though the value is discarded.
        items[index]
        return null
    }
}
