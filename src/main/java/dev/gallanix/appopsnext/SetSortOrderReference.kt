/*
 * A callback taking an AppSortOrder, which forwards that same value unchanged to
 * AppListViewModel.setSortOrder on every invocation.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.presentation.app_list.AppListViewModel

internal class SetSortOrderReference(
    private val viewModel: AppListViewModel,
) : (AppSortOrder) -> Unit {
    override fun invoke(order: AppSortOrder) = viewModel.setSortOrder(order)
}
