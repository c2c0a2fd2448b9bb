/*
 * A no-argument callback around an AppListViewModel, where every invocation forwards straight to
 * its refresh.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_list.AppListViewModel

internal class RefreshAppListReference(
    private val viewModel: AppListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
