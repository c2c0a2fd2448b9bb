/*
 * Pairs one batch target with the mode-change result it produced.
 */
package dev.gallanix.appopsnext.batch.model

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult

data class BatchOperationItemResult(
    val target: BatchOperationTarget,
    val result: AppOpModeChangeResult
)
