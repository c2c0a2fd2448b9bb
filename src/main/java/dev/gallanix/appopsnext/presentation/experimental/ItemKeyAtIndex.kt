package dev.gallanix.appopsnext.presentation.experimental

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
class ItemKeyAtIndex(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
