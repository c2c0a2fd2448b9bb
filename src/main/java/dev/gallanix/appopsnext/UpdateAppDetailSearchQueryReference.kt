/*
 * Wraps the detail view model's search-query update as a plain function, passing each query string
 * straight through.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_detail.AppDetailViewModel

/** See [SetPermissionOrderReference]. */
internal class UpdateAppDetailSearchQueryReference(private val viewModel: AppDetailViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateSearchQuery(query)
}
