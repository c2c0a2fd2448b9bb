package dev.gallanix.appopsnext.presentation.experimental

/** Targets have no heterogeneous content type. */
internal class MonitorOperationsItemContentType(
    private val visibleOptions: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * Always null, so every row shares one content type; the index must still lie within
     * visibleOptions.
     */
    override fun invoke(index: Int): Any? = visibleOptions[index].let { null }
}
