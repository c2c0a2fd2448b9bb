/*
 * A callback taking a nullable user id and handing it unchanged, null included, to
 * AppListViewModel.selectUser.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.app_list.AppListViewModel

internal class SelectUserReference(
    private val viewModel: AppListViewModel,
) : (Int?) -> Unit {
    override fun invoke(userId: Int?) = viewModel.selectUser(userId)
}
