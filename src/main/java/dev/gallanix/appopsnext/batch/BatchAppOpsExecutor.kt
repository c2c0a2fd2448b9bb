/*
 * Applies a caller-supplied suspend function to each batch target in list order, one at a time,
 * and collects every outcome into a titled report.
 */
package dev.gallanix.appopsnext.batch

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult
import dev.gallanix.appopsnext.batch.model.BatchOperationReport
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget

class BatchAppOpsExecutor(
    private val applyTarget: suspend (BatchOperationTarget) -> AppOpModeChangeResult
) {
    suspend fun execute(
        title: String,
        targets: List<BatchOperationTarget>,
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> }
    ): BatchOperationReport {
        val items = mutableListOf<BatchOperationItemResult>()
        targets.forEachIndexed { index, target ->
            val result = applyTarget(target)
            items += BatchOperationItemResult(target, result)
            // Progress is reported after each target finishes, so a 3-target batch yields (1,3),
            // (2,3), (3,3); an empty list never calls it.
            onProgress(index + 1, targets.size)
        }
        return BatchOperationReport(title = title, results = items)
    }
}
