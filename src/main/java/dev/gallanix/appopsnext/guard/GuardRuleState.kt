package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.command.AppOpMode

/** Runtime bookkeeping for a rule: the last observed mode and the times it was restored. */
data class GuardRuleState(
    val lastObserved: AppOpMode? = null,
    val restoreTimes: List<Long> = emptyList(),
)
