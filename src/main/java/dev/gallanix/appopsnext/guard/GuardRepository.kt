/*
 * Persists Guard settings, rules, per-rule states and event history in two Preferences DataStores:
 * one holds the mode, the rules and the system-app switch, and the other holds check states and
 * events. Rules, states and events are stored as string sets encoded by GuardCodec, and readers
 * drop any entry that fails to decode. Each write runs inside a DataStore edit, so every
 * read-modify-write is one transaction against the latest stored set. saveCheck reads the current
 * rules before it writes states, so it drops the states of rules that no longer exist.
 */
package dev.gallanix.appopsnext.guard

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.guardRulesDataStore by preferencesDataStore(name = "guard_rules")

private val Context.guardStateDataStore by preferencesDataStore(name = "guard_state")

class GuardRepository(context: Context) {
    private val rulesStore = context.guardRulesDataStore
    private val stateStore = context.guardStateDataStore
    private val packageManager = context.packageManager

    // An unset or unknown stored name falls back to OFF.
    val mode: Flow<GuardMode> = rulesStore.data.map { prefs ->
        val name = prefs[MODE]
        GuardMode.entries.firstOrNull { it.name == name } ?: GuardMode.OFF
    }

    // Sorting by id gives a stable order, since a string set carries none.
    val rules: Flow<List<GuardRule>> = rulesStore.data.map { prefs ->
        prefs[RULES].orEmpty().mapNotNull { GuardCodec.decodeRule(it) }.sortedBy { it.id }
    }

    /** Whether batch changes may add new rules for system apps. */
    val autoIncludeSystem: Flow<Boolean> = rulesStore.data.map { it[AUTO_INCLUDE_SYSTEM] ?: false }

    // Newest first by timestamp.
    val events: Flow<List<GuardEvent>> = stateStore.data.map { prefs ->
        prefs[EVENTS].orEmpty().mapNotNull { GuardCodec.decodeEvent(it) }.sortedByDescending { it.timeMillis }
    }

    suspend fun setMode(mode: GuardMode) {
        rulesStore.edit { it[MODE] = mode.name }
    }

    suspend fun setAutoIncludeSystem(include: Boolean) {
        rulesStore.edit { it[AUTO_INCLUDE_SYSTEM] = include }
    }

    /** Inserts or replaces (by rule id) a fully formed [rule]. */
    suspend fun upsert(rule: GuardRule) {
        // Removes any entry whose decoded id matches, then adds the new encoding; entries that
        // fail to decode are kept.
        rulesStore.edit { prefs ->
            val remaining = prefs[RULES].orEmpty().filterNot { encoded ->
                GuardCodec.decodeRule(encoded)?.id == rule.id
            }
            prefs[RULES] = (remaining + GuardCodec.encodeRule(rule)).toSet()
        }
    }

    /**
     * Atomically replaces every rule of [packageName] + [stableOperationName]
     * with at most one derived rule. The derivation sees the rules that are
     * currently stored and runs inside the DataStore transaction.
     */
    suspend fun replaceSetting(
        packageName: String,
        stableOperationName: String,
        replacement: (existing: List<GuardRule>) -> GuardRule?,
    ) {
        rulesStore.edit { prefs ->
            val (matching, others) = prefs[RULES].orEmpty().partition { encoded ->
                val rule = GuardCodec.decodeRule(encoded)
                // Entries that fail to decode land on the non-matching side and are kept
                // untouched.
                rule != null && rule.packageName == packageName &&
                    rule.stableOperationName == stableOperationName
            }
            val result = replacement(matching.mapNotNull { GuardCodec.decodeRule(it) })
            // A null result deletes every matching rule, so two stored rules for the pair plus one
            // result leave one rule.
            prefs[RULES] = (others + listOfNotNull(result?.let { GuardCodec.encodeRule(it) })).toSet()
        }
    }

    /**
     * Atomically writes the [changed] rules. For each change:
     *  - if rules exist for the same package and operation, they are replaced and
     *    auto-restore stays enabled when any of them had it enabled;
     *  - otherwise the change is added only when [guardNew] is true, and for a system app only
     *    when [autoIncludeSystem] is on.
     */
    suspend fun applyBatch(changed: List<GuardRule>, guardNew: Boolean) {
        rulesStore.edit { prefs ->
            val existing = prefs[RULES].orEmpty().mapNotNull { GuardCodec.decodeRule(it) }
            val byKey = existing.groupBy { it.packageName to it.stableOperationName }
            val includeSystem = prefs[AUTO_INCLUDE_SYSTEM] ?: false
            val toWrite = changed.mapNotNull { change ->
                val group = byKey[change.packageName to change.stableOperationName]
                when {
                    // An existing pair keeps auto-restore on if any of its stored rules had it,
                    // whatever the change says; stored rules with false and true turn a change
                    // with false into true.
                    !group.isNullOrEmpty() ->
                        change.copy(autoRestore = group.any { it.autoRestore })
                    // A new pair needs guardNew, and a system app also needs the stored
                    // auto-include switch; a package whose lookup fails counts as non-system.
                    guardNew && (includeSystem || !isSystemApp(change.packageName)) -> change
                    else -> null
                }
            }
            // De-duplicate writes; later entries in the batch win.
            val writeByKey = toWrite.associateBy { it.packageName to it.stableOperationName }
            // When nothing is to be written, the store is left unchanged.
            if (writeByKey.isEmpty()) return@edit
            val remaining = existing.filterNot { it.packageName to it.stableOperationName in writeByKey }
            // The set is rebuilt only from decoded rules, so here entries that failed to decode
            // are dropped, unlike in upsert and remove.
            prefs[RULES] = (remaining + writeByKey.values).map { GuardCodec.encodeRule(it) }.toSet()
        }
    }

    /** Replaces every rule it mentions and only touches the guard mode when asked. */
    suspend fun import(mode: GuardMode?, imported: List<GuardRule>) {
        // Imported rules replace every stored rule with the same package and operation, even when
        // the stored ids differ.
        val importedKeys = imported.map { it.packageName to it.stableOperationName }.toSet()
        rulesStore.edit { prefs ->
            val retained = prefs[RULES].orEmpty().filterNot { encoded ->
                GuardCodec.decodeRule(encoded)?.let {
                    it.packageName to it.stableOperationName in importedKeys
                } == true
            }
            prefs[RULES] = (retained + imported.map(GuardCodec::encodeRule)).toSet()
            if (mode != null) {
                prefs[MODE] = mode.name
            }
        }
    }

    suspend fun remove(ruleId: String) {
        // Removes rules whose decoded id matches; entries that fail to decode stay.
        rulesStore.edit { prefs ->
            prefs[RULES] = prefs[RULES].orEmpty().filterNot { encoded ->
                GuardCodec.decodeRule(encoded)?.id == ruleId
            }.toSet()
        }
    }

    // Reads one snapshot, skips entries that fail to decode, and lets a later duplicate id
    // overwrite an earlier one in toMap.
    suspend fun states(): Map<String, GuardRuleState> =
        stateStore.data.first()[STATES].orEmpty()
            .mapNotNull { GuardCodec.decodeState(it) }
            .toMap()

    /** Saves observed [states] of rules that still exist and adds [newEvents] to the bounded history. */
    suspend fun saveCheck(
        states: Map<String, GuardRuleState>,
        newEvents: List<GuardEvent>,
    ) {
        // States are filtered against the rules as read here, so ids of rules that are no longer
        // stored are dropped.
        val validIds = rules.first().map { it.id }.toSet()
        stateStore.edit { prefs ->
            prefs[STATES] = states.filterKeys { it in validIds }
                .map { (id, state) -> GuardCodec.encodeState(id, state) }
                .toSet()
            if (newEvents.isNotEmpty()) {
                val history = prefs[EVENTS].orEmpty()
                    .mapNotNull { GuardCodec.decodeEvent(it) }
                // Merges old and new events and keeps the newest MAX_EVENTS, so 198 stored plus 5
                // new keeps 200 and drops the 3 oldest; events with identical encodings collapse
                // into one entry.
                prefs[EVENTS] = (history + newEvents)
                    .sortedByDescending { it.timeMillis }
                    .take(MAX_EVENTS)
                    .map { GuardCodec.encodeEvent(it) }
                    .toSet()
            }
        }
    }

    suspend fun clearEvents() {
        // Clears only the event history; rule states stay.
        stateStore.edit { it.remove(EVENTS) }
    }

    private fun isSystemApp(packageName: String): Boolean = runCatching {
        packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L)).flags and
            ApplicationInfo.FLAG_SYSTEM != 0
    }.getOrDefault(false)

    private companion object {
        const val MAX_EVENTS = 200
        val MODE = stringPreferencesKey("mode")
        val AUTO_INCLUDE_SYSTEM = booleanPreferencesKey("auto_include_system")
        val RULES = stringSetPreferencesKey("rules_v1")
        val STATES = stringSetPreferencesKey("states_v1")
        val EVENTS = stringSetPreferencesKey("events_v1")
    }
}
