package dev.gallanix.appopsnext.presentation.batch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult

// Item content for the list of results after a batch operation
class BatchResultItemContent(
    private val items: List<BatchOperationItemResult>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is below items.size, so the item count
        // must match items.
        val result = items[index]
        BatchResultItem(result)
    }
}
