package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

/**
 * One requested change of one op of one app. runtimePermissionDenied is true when the op is
 * backed by a runtime permission the app does not hold.
 */
data class AppOpModeChangeRequest(
    val packageName: String,
    val uid: Int,
    val operationName: String,
    val scope: AppOpScope,
    val originalMode: AppOpMode,
    val requestedMode: AppOpMode,
    val runtimePermissionDenied: Boolean,
) {
    /** True for the row of the same op at the same scope. */
    fun matches(item: AppOpDisplayItem): Boolean =
        item.operationName == operationName && item.scope == scope
}
