/*
 * Wraps an AppDetailViewModel as a no-argument function value, and every call of it runs
 * requestForegroundAlternative.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class RequestForegroundAlternativeReference(private val viewModel: AppDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.requestForegroundAlternative()
}
