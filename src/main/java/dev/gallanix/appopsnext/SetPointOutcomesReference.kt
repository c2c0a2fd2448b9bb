/*
 * A three-argument callback that forwards the package name, operation and a MonitorOutcomes value
 * to ExperimentalViewModel.setPointOutcomes. All three arguments arrive there unchanged and in the
 * same order they were received.
 */
package dev.gallanix.appopsnext

import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.presentation.experimental.ExperimentalViewModel

internal class SetPointOutcomesReference(
    private val viewModel: ExperimentalViewModel,
) : (String, String, MonitorOutcomes) -> Unit {
    override fun invoke(packageName: String, operation: String, outcomes: MonitorOutcomes) =
        viewModel.setPointOutcomes(packageName, operation, outcomes)
}
