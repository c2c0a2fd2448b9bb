/*
 * Reacts to every connected state of the privileged service by asking the coordinator to process
 * pending apps if enabled, wrapped in runSafely under "backend_connected".
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState

import kotlinx.coroutines.flow.FlowCollector

internal class BackendConnectedCollector(private val coordinator: NewAppPolicyCoordinator) : FlowCollector<PrivilegedServiceState.Connected> {
    override suspend fun emit(connected: PrivilegedServiceState.Connected) = coordinator.runSafely("backend_connected") { coordinator.processPendingIfEnabled() }
}
