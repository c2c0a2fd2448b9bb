/*
 * Emits each settings value's autoApplyNewAppTemplate flag as a Boolean, collecting the upstream
 * again on every collect and keeping repeated values.
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.settings.UserSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoApplyTemplateFlow(private val upstream: Flow<UserSettings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect { collector.emit(it.autoApplyNewAppTemplate) } }
}
