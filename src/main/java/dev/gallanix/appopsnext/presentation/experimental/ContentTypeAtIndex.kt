package dev.gallanix.appopsnext.presentation.experimental

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
class ContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException before
     * contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
