/*
 * A three-argument callback that hands the package name, operation and Boolean flag to
 * ExperimentalViewModel.setPointBackgroundOnly. The three arguments keep the order they arrive in,
 * and none of them is changed.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetPointBackgroundOnlyReference(
    private val viewModel: ExperimentalViewModel,
) : (String, String, Boolean) -> Unit {
    override fun invoke(packageName: String, operation: String, enabled: Boolean) =
        viewModel.setPointBackgroundOnly(packageName, operation, enabled)
}
