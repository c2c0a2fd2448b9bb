/*
 * Narrows an untyped upstream to PrivilegedServiceState.Connected values, emitting each match
 * unchanged and skipping every other value, null included, without ending the flow.
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedFlow(private val upstream: Flow<Any?>) : Flow<PrivilegedServiceState.Connected> {
    override suspend fun collect(collector: FlowCollector<PrivilegedServiceState.Connected>) { upstream.collect { if (it is PrivilegedServiceState.Connected) collector.emit(it) } }
}
