package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.batch.model.BatchOperationTarget

/** Immutable description of a bulk operation; previews default to all targets. */
data class BatchOperationRequest(
    val title: String,
    val targetCount: Int,
    val operationCount: Int,
    val targets: List<BatchOperationTarget>,
    val affectedPackages: List<String> = emptyList(),
    val previewTargets: List<BatchOperationTarget> = targets,
    val offerGuard: Boolean = false,
)
