/*
 * Turns guard rules, events and per-rule state into single tab-separated lines and parses them
 * back. Each line starts with a record tag that only the matching decoder accepts. Each decoder
 * returns null, rather than throwing, when the tag, the field count or any field fails to parse.
 */
package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

object GuardCodec {
    private const val RULE_V1 = "R1"
    private const val EVENT_V1 = "E1"
    private const val STATE_V1 = "S1"
    /**
     * A value that contains a tab adds fields, so that line no longer passes the decoder's
     * field-count check.
     */
    private const val SEPARATOR = "\t"
    private const val NONE = "-"

    fun encodeRule(rule: GuardRule): String = listOf(
        RULE_V1,
        rule.packageName,
        rule.uid.toString(),
        rule.stableOperationName,
        rule.scope.name,
        rule.expectedMode.name,
        rule.autoRestore
    ).joinToString(SEPARATOR)

    fun decodeRule(value: String): GuardRule? {
        val parts = value.split(SEPARATOR)
        // Exactly seven fields are required, and autoRestore must be exactly "true" or "false",
        // because toBooleanStrictOrNull accepts nothing else.
        if (parts.size != 7 || parts[0] != RULE_V1) return null
        return GuardRule(
            packageName = parts[1].takeIf { it.isNotBlank() } ?: return null,
            uid = parts[2].toIntOrNull() ?: return null,
            stableOperationName = parts[3].takeIf { it.isNotBlank() } ?: return null,
            scope = parts[4].enumOrNull<AppOpScope>() ?: return null,
            expectedMode = parts[5].enumOrNull<AppOpMode>() ?: return null,
            autoRestore = parts[6].toBooleanStrictOrNull() ?: return null
        )
    }

    fun encodeEvent(event: GuardEvent): String = listOf(
        EVENT_V1,
        event.timeMillis,
        event.packageName,
        event.stableOperationName,
        event.scope.name,
        event.expectedMode.name,
        event.observedMode.name,
        event.kind.name
    ).joinToString(SEPARATOR)

    fun decodeEvent(value: String): GuardEvent? {
        val parts = value.split(SEPARATOR)
        // Unlike decodeRule, this accepts blank package and operation names.
        if (parts.size != 8 || parts[0] != EVENT_V1) return null
        return GuardEvent(
            timeMillis = parts[1].toLongOrNull() ?: return null,
            packageName = parts[2],
            stableOperationName = parts[3],
            scope = parts[4].enumOrNull<AppOpScope>() ?: return null,
            expectedMode = parts[5].enumOrNull<AppOpMode>() ?: return null,
            observedMode = parts[6].enumOrNull<AppOpMode>() ?: return null,
            kind = parts[7].enumOrNull<GuardEventKind>() ?: return null
        )
    }

    /**
     * Restore times follow the fixed fields, so the length varies. For example, id x with no
     * observed mode and times 1000 and 2000 encodes as S1, x, -, 1000, 2000 joined by tabs.
     */
    fun encodeState(ruleId: String, state: GuardRuleState): String = buildList {
        add(STATE_V1)
        add(ruleId)
        add(state.lastObserved?.name ?: NONE)
        addAll(state.restoreTimes)
    }.joinToString(SEPARATOR)

    fun decodeState(value: String): Pair<String, GuardRuleState>? {
        val parts = value.split(SEPARATOR)
        // A line with exactly three fields decodes to an empty restore list.
        if (parts.size < 3 || parts[0] != STATE_V1) return null
        val observed = when (parts[2]) {
            NONE -> null
            else -> parts[2].enumOrNull<AppOpMode>() ?: return null
        }
        // One unparseable time rejects the whole record instead of being skipped.
        val restores = parts.drop(3).map { it.toLongOrNull() ?: return null }
        return parts[1] to GuardRuleState(observed, restores)
    }

    /**
     * Matching is exact and case-sensitive against the constant names the encoders write with
     * .name.
     */
    private inline fun <reified T : Enum<T>> String.enumOrNull(): T? =
        enumValues<T>().firstOrNull { it.name == this }
}
