package dev.gallanix.appopsnext.presentation.experimental

/** Lazy item key for each visible option, built from its index and option. */
internal class MonitorOperationsItemKey(
    private val visibleOptions: List<Pair<String, String>>,
    private val key: (Int, Pair<String, String>) -> Any,
) : (Int) -> Any {
    /**
     * index must lie within visibleOptions; the key function receives both the index and the pair
     * stored there.
     */
    override fun invoke(index: Int): Any = key(index, visibleOptions[index])
}
