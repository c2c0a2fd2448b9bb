/*
 * Describes one requested app-op mode change for a package; userId defaults to null when the
 * caller supplies none.
 */
package dev.gallanix.appopsnext.batch.model

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

data class BatchOperationTarget(
    val packageName: String,
    val appLabel: String,
    val uid: Int,
    val stableOperationName: String,
    val preferredScope: AppOpScope,
    val requestedMode: AppOpMode,
    val userId: Int? = null
)
