/*
 * Summarizes a batch run; both counts are recomputed on each access, and any result that is not
 * Success counts as a failure.
 */
package dev.gallanix.appopsnext.batch.model

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult

data class BatchOperationReport(
    val title: String,
    val results: List<BatchOperationItemResult>
) {
    val successCount: Int
        get() = results.count { it.result is AppOpModeChangeResult.Success }
    val failureCount: Int
        get() = results.size - successCount
}
