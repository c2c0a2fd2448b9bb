/*
 * Compares each guarded app op's current mode with the rule's expected mode, calls the restore
 * callback when allowed, and returns updated per-rule state plus events to record. The clock is
 * read once per check, so all events and restore times from one pass share a timestamp. The result
 * map starts as a copy of the input states, so rules that are not checked, or whose read failed,
 * keep their entries unchanged.
 */
package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.command.AppOpMode

class GuardChecker(
    private val readMode: suspend (GuardRule) -> AppOpMode?,
    private val restore: suspend (GuardRule) -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis
) {
    suspend fun check(
        rules: List<GuardRule>,
        states: Map<String, GuardRuleState>
    ): Result {
        val now = clock()
        val nextStates = states.toMutableMap()
        val events = mutableListOf<GuardEvent>()
        var readFailures = 0

        rules.forEach { rule ->
            val previous = states[rule.id] ?: GuardRuleState()
            val current = readMode(rule)
            // A null read only counts as a failure, and the old state stays as it was, so the next
            // pass still compares against the earlier lastObserved.
            if (current == null) {
                readFailures += 1
                return@forEach
            }

            // Restore history is pruned before the match check, so rules that now match also drop
            // entries that GuardRestorePolicy.recent discards.
            val pruned = previous.copy(restoreTimes = GuardRestorePolicy.recent(previous.restoreTimes, now))
            if (current == rule.expectedMode) {
                nextStates[rule.id] = pruned.copy(lastObserved = current)
                return@forEach
            }

            // Drift and restore-limit events are only reported when the observed mode changes.
            val newlyDrifted = previous.lastObserved != current
            // Restore attempts are not limited to new drift: every pass that finds drift and that
            // the policy allows calls restore and emits an event.
            if (rule.autoRestore && GuardRestorePolicy.allows(pruned.restoreTimes, now)) {
                val restored = restore(rule)
                events += GuardEvent(
                    timeMillis = now,
                    packageName = rule.packageName,
                    stableOperationName = rule.stableOperationName,
                    scope = rule.scope,
                    expectedMode = rule.expectedMode,
                    observedMode = current,
                    kind = if (restored) GuardEventKind.RESTORED else GuardEventKind.RESTORE_FAILED
                )
                // Failed attempts are recorded too, so they count toward the policy limit. After a
                // success, lastObserved is the expected mode, so a later drift counts as new and
                // is reported.
                nextStates[rule.id] = pruned.copy(
                    restoreTimes = pruned.restoreTimes + now,
                    lastObserved = if (restored) rule.expectedMode else current
                )
            } else {
                if (newlyDrifted) {
                    events += GuardEvent(
                        timeMillis = now,
                        packageName = rule.packageName,
                        stableOperationName = rule.stableOperationName,
                        scope = rule.scope,
                        expectedMode = rule.expectedMode,
                        observedMode = current,
                        kind = if (rule.autoRestore) GuardEventKind.RESTORE_LIMIT else GuardEventKind.DRIFT
                    )
                }
                // Storing the drifted mode suppresses repeat DRIFT or RESTORE_LIMIT events until
                // the observed mode changes again.
                nextStates[rule.id] = pruned.copy(lastObserved = current)
            }
        }

        return Result(nextStates, events, readFailures)
    }

    data class Result(
        val states: Map<String, GuardRuleState>,
        val events: List<GuardEvent>,
        val readFailures: Int
    )
}
