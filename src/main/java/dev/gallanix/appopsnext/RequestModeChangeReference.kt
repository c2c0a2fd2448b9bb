/*
 * Adapts an AppDetailViewModel into a four-argument function value that forwards all of its
 * arguments, in the same order, to requestModeChange.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class RequestModeChangeReference(private val viewModel: AppDetailViewModel) :
    (String, AppOpScope, AppOpMode, AppOpMode) -> Unit {
    /**
     * Both fromMode and toMode are AppOpMode, so the compiler cannot catch a caller that swaps
     * them.
     */
    override fun invoke(
        op: String,
        scope: AppOpScope,
        fromMode: AppOpMode,
        toMode: AppOpMode,
    ) = viewModel.requestModeChange(op, scope, fromMode, toMode)
}
