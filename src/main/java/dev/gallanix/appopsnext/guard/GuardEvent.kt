/*
 * Records one Guard observation for a package and operation: the mode it expected, the mode it
 * saw, and what happened.
 */
package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

data class GuardEvent(
    val timeMillis: Long,
    val packageName: String,
    val stableOperationName: String,
    val scope: AppOpScope,
    val expectedMode: AppOpMode,
    val observedMode: AppOpMode,
    val kind: GuardEventKind,
)
