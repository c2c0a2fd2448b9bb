package dev.gallanix.appopsnext.presentation.history

private class IndividualItemContentType(
    private val items: List<ResolvedHistoryEvent>
) : (Int) -> Any? {
    /**
     * Always null, so all rows share one content type; an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
