package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult

/**
 * Holds the mode change result and whether a deny fallback was attempted.
 */
internal data class SingleModeChangeOutcome(
    val result: AppOpModeChangeResult,
    val denyFallbackAttempted: Boolean,
)
