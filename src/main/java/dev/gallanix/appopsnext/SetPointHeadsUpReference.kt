/*
 * A three-argument callback that forwards the package name, operation and a nullable flag to
 * ExperimentalViewModel.setPointHeadsUp. When the flag is null, it is passed through as null.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetPointHeadsUpReference(
    private val viewModel: ExperimentalViewModel,
) : (String, String, Boolean?) -> Unit {
    override fun invoke(packageName: String, operation: String, enabled: Boolean?) =
        viewModel.setPointHeadsUp(packageName, operation, enabled)
}
