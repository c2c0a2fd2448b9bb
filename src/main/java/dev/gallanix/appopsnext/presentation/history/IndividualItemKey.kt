package dev.gallanix.appopsnext.presentation.history

/**
 * Gives LazyList keys; key must return a distinct value for every index.
 */
private class IndividualItemKey(
    private val key: (Int, ResolvedHistoryEvent) -> Any,
    private val items: List<ResolvedHistoryEvent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
