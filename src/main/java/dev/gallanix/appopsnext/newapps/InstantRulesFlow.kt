/*
 * Emits true only when both autoApplyNewAppTemplate and instantNewAppRules are set, so instant
 * rules read as false whenever auto-apply is off.
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.settings.UserSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstantRulesFlow(private val upstream: Flow<UserSettings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect { collector.emit(it.autoApplyNewAppTemplate && it.instantNewAppRules) } }
}
