/*
 * A three-argument callback that forwards the package name, operation and a nullable throttle
 * number to ExperimentalViewModel.setThrottle. A null throttle is kept as null.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetThrottleReference(
    private val viewModel: ExperimentalViewModel,
) : (String, String, Int?) -> Unit {
    override fun invoke(packageName: String, operation: String, throttle: Int?) =
        viewModel.setThrottle(packageName, operation, throttle)
}
