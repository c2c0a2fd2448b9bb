/*
 * A callback taking the current search text and handing that same string unchanged to
 * AppListViewModel.updateSearchQuery.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_list.AppListViewModel

internal class UpdateSearchQueryReference(
    private val viewModel: AppListViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateSearchQuery(query)
}
