package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.batch.model.BatchOperationReport

/** UI-facing batch state. [Running] tracks progress as a count of completed operations. */
sealed interface BatchOperationUiState {
    data object Idle : BatchOperationUiState
    data class Confirming(val request: BatchOperationRequest) : BatchOperationUiState
    data class Running(val request: BatchOperationRequest, val completed: Int) : BatchOperationUiState
    /**
     * Finished keeps only the report, not the originating request or its target list.
     */
    data class Finished(val report: BatchOperationReport) : BatchOperationUiState
}
