package dev.gallanix.appopsnext.presentation.history

internal class HistoryOverviewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index contract as the key lookup. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
