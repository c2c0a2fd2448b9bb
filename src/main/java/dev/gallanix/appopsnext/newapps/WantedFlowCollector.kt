/*
 * Forwards each Boolean emission to the watcher client's setWanted.
 */
package dev.gallanix.appopsnext.newapps

import kotlinx.coroutines.flow.FlowCollector

internal class WantedFlowCollector(private val client: NewAppWatcherClient) : FlowCollector<Boolean> { override suspend fun emit(value: Boolean) = client.setWanted(value) }
