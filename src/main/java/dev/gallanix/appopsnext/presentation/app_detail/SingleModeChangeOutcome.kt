package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope

/**
 * Holds the mode change result and whether a deny fallback was attempted, whether a permission flag
 * was written, and the scope the change was made at.
 */
internal data class SingleModeChangeOutcome(
    val result: AppOpModeChangeResult,
    val denyFallbackAttempted: Boolean,
    val permissionFlagApplied: Boolean,
    val scope: AppOpScope,
)
