/*
 * A callback taking a list of permission strings and forwarding the same list as is to
 * HistoryViewModel.setPermissions.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.history.HistoryViewModel

internal class SetHistoryPermissionsReference(
    private val viewModel: HistoryViewModel,
) : (List<String>) -> Unit {
    override fun invoke(permissions: List<String>) = viewModel.setPermissions(permissions)
}
