package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult

// Maps a list index to the key of the result at that index
class BatchResultKey(
    private val key: (BatchOperationItemResult) -> Any,
    private val items: List<BatchOperationItemResult>,
) : (Int) -> Any {
    /**
     * Index must be below items.size, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
