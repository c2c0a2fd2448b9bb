package dev.gallanix.appopsnext.presentation.history

// Default content type of the overview items: none.
internal object HistoryOverviewNoSpan : (Any?) -> Nothing? {
    /**
     * Ignores the item. Returning null for all items lets every row reuse any other row's slot.
     */
    override fun invoke(item: Any?) = null
}
