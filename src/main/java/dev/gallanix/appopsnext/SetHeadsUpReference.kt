/*
 * A Boolean callback that passes its flag unchanged to ExperimentalViewModel.setHeadsUp on every
 * invocation.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetHeadsUpReference(
    private val viewModel: ExperimentalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setHeadsUp(enabled)
}
