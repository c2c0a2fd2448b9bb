package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult

// Maps a list index to the content type of the result at that index
class BatchResultContentType(
    private val contentType: (BatchOperationItemResult) -> Any?,
    private val items: List<BatchOperationItemResult>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
