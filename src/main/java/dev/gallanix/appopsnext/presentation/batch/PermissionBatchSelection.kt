package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.appops.model.AppOpScope

/** Operation name and scope selected for a permission batch. */
data class PermissionBatchSelection(
    val operationName: String,
    val scope: AppOpScope,
)
