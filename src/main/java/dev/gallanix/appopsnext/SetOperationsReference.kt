/*
 * A two-argument callback that passes a package name and a set of operation strings to
 * ExperimentalViewModel.setOperations. Both arguments keep the same order they arrive in.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetOperationsReference(
    private val viewModel: ExperimentalViewModel,
) : (String, Set<String>) -> Unit {
    override fun invoke(packageName: String, operations: Set<String>) =
        viewModel.setOperations(packageName, operations)
}
