/*
 * Turns a UserSettingsBackup into `key=value` lines and back, writing only the fields that are
 * non-null so that absent keys stay unset on import. Each setting has one fixed key. Booleans are
 * written with Kotlin's `true`/`false` text and read back strictly, the saved-operation set is
 * written as a sorted comma list, and the sort order is written by enum name. encode and decode
 * must use the same keys for a value to survive a round trip.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.apps.AppSortOrder

/**
 * `[settings]` content lines: `key=value`, a written subset (absent key = ruled
 * by defaults). Values validate on the way IN — a hand-edited `=banana`
 * restores nothing for that key, never the wrong thing.
 */
internal object SettingsLines {

    /**
     * Key strings are what decode looks up, so changing one stops older files from restoring that
     * setting.
     */
    private const val HIDE_SYSTEM_APPS = "hide_system_apps"
    private const val SUPPRESS_DENY_FALLBACK_NOTICE = "suppress_deny_fallback_notice"
    private const val SUPPRESS_PERMISSION_FLAG_NOTICE = "suppress_permission_flag_notice"
    private const val AUTO_APPLY_NEW_APP_TEMPLATE = "auto_apply_new_app_template"
    private const val INSTANT_NEW_APP_RULES = "instant_new_app_rules"
    private const val MONITOR_HEADS_UP = "monitor_heads_up"
    private const val SUPPRESS_BATTERY_NOTICE = "suppress_battery_notice"
    private const val SHOW_ALL_MONITOR_OPERATIONS = "show_all_monitor_operations"
    private const val SUPPRESS_ALL_OPERATIONS_WARNING = "suppress_all_operations_warning_noise_rom"
    private const val SAVE_INDIVIDUAL_HISTORY = "save_individual_history"
    private const val SAVED_HISTORY_OPERATIONS = "saved_history_operations"
    private const val APP_SORT_ORDER = "app_sort_order"

    fun encode(settings: UserSettingsBackup): List<String> = buildList {
        // A null field writes no line at all, so decode later returns null for it rather than a
        // default.
        fun flag(key: String, value: Boolean?) {
            if (value != null) add("$key=$value")
        }
        flag(HIDE_SYSTEM_APPS, settings.hideSystemApps)
        flag(SUPPRESS_DENY_FALLBACK_NOTICE, settings.suppressDenyFallbackNotice)
        flag(SUPPRESS_PERMISSION_FLAG_NOTICE, settings.suppressPermissionFlagNotice)
        flag(AUTO_APPLY_NEW_APP_TEMPLATE, settings.autoApplyNewAppTemplate)
        flag(INSTANT_NEW_APP_RULES, settings.instantNewAppRules)
        flag(MONITOR_HEADS_UP, settings.monitorHeadsUp)
        flag(SUPPRESS_BATTERY_NOTICE, settings.suppressBatteryNotice)
        flag(SHOW_ALL_MONITOR_OPERATIONS, settings.showAllMonitorOperations)
        flag(SUPPRESS_ALL_OPERATIONS_WARNING, settings.suppressAllOperationsWarning)
        flag(SAVE_INDIVIDUAL_HISTORY, settings.saveIndividualHistory)
        // Sorting makes the output stable, e.g. {"b","a"} writes `saved_history_operations=a,b`;
        // an empty set still writes the key with an empty value.
        settings.savedHistoryOperations?.let { kept ->
            add("$SAVED_HISTORY_OPERATIONS=${kept.sorted().joinToString(",")}")
        }
        settings.appSortOrder?.let { add("$APP_SORT_ORDER=${it.name}") }
    }

    fun decode(lines: List<String>): UserSettingsBackup {
        val kv = lines.keyValues()
        // toBooleanStrictOrNull accepts only exact `true` or `false`, so `TRUE`, `1` or any other
        // text decodes as null.
        fun flag(key: String): Boolean? = kv[key]?.toBooleanStrictOrNull()
        // Trimming and dropping blanks mean `a, ,b` yields {a, b}, and an empty value yields an
        // empty set, distinct from the null an absent key gives.
        return UserSettingsBackup(
            hideSystemApps = flag(HIDE_SYSTEM_APPS),
            suppressDenyFallbackNotice = flag(SUPPRESS_DENY_FALLBACK_NOTICE),
            suppressPermissionFlagNotice = flag(SUPPRESS_PERMISSION_FLAG_NOTICE),
            autoApplyNewAppTemplate = flag(AUTO_APPLY_NEW_APP_TEMPLATE),
            instantNewAppRules = flag(INSTANT_NEW_APP_RULES),
            monitorHeadsUp = flag(MONITOR_HEADS_UP),
            suppressBatteryNotice = flag(SUPPRESS_BATTERY_NOTICE),
            showAllMonitorOperations = flag(SHOW_ALL_MONITOR_OPERATIONS),
            suppressAllOperationsWarning = flag(SUPPRESS_ALL_OPERATIONS_WARNING),
            saveIndividualHistory = flag(SAVE_INDIVIDUAL_HISTORY),
            savedHistoryOperations = kv[SAVED_HISTORY_OPERATIONS]
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet(),
            // Validated on the way in: an unknown sort order name imports as null.
            appSortOrder = AppSortOrder.fromName(kv[APP_SORT_ORDER]),
        )
    }
}
