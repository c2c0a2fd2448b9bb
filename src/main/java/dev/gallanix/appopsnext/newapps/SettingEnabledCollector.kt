/*
 * On each Boolean setting value, reschedules the periodic check, then under the coordinator's work
 * mutex either reconciles and processes apps or resets stored state.
 */
package dev.gallanix.appopsnext.newapps

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class SettingEnabledCollector(private val coordinator: NewAppPolicyCoordinator) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        coordinator.schedulePeriodicCheck(value)
        // Holding workMutex serializes this reconcile or reset with any other work that takes the
        // same lock.
        coordinator.runSafely("setting_changed") { coordinator.workMutex.withLock { if (value) coordinator.reconcileAndProcessLocked("setting_enabled") else coordinator.stateRepository.reset() } }
    }
}
