/*
 * Persists UserSettings in a Preferences DataStore and reads them back as a flow. The settings
 * flow maps every stored snapshot to a full UserSettings, filling each missing key from the data
 * class defaults. Each setter writes one key in its own edit: booleans go through write, enums are
 * stored by their name, and the history-operation set is changed inside the edit that reads it.
 * applyBackup writes a batch of keys in a single edit and skips null backup values. All keys live
 * in the private companion, and a key's string is the stored identity of its setting.
 */
package dev.gallanix.appopsnext.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.backup.UserSettingsBackup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The store name is its file; renaming it leaves earlier settings unread.
 */
private val Context.userSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_settings")

class UserSettingsRepository(context: Context) {
    // Taking the store from the application context keeps it independent of whichever Context,
    // such as an Activity, was passed in.
    private val store = context.applicationContext.userSettingsDataStore

    // Emits again after every edit to the store. A default instance supplies the fallback per key,
    // so a stored false overrides a default of true: instantNewAppRules reads true when missing
    // but false once false is written.
    val settings: Flow<UserSettings> = store.data.map { prefs ->
        val defaults = UserSettings()
        UserSettings(
            hideSystemApps = prefs[HIDE_SYSTEM_APPS] ?: defaults.hideSystemApps,
            // Enums are stored by name; a missing or unknown name reads as the default.
            appSortOrder = AppSortOrder.fromName(prefs[APP_SORT_ORDER]) ?: defaults.appSortOrder,
            appTheme = AppTheme.fromName(prefs[APP_THEME]) ?: defaults.appTheme,
            suppressDenyFallbackNotice = prefs[SUPPRESS_DENY_FALLBACK_NOTICE] ?: defaults.suppressDenyFallbackNotice,
            suppressPermissionFlagNotice = prefs[SUPPRESS_PERMISSION_FLAG_NOTICE] ?: defaults.suppressPermissionFlagNotice,
            autoApplyNewAppTemplate = prefs[AUTO_APPLY_NEW_APP_TEMPLATE] ?: defaults.autoApplyNewAppTemplate,
            instantNewAppRules = prefs[INSTANT_NEW_APP_RULES] ?: defaults.instantNewAppRules,
            backgroundMonitor = prefs[BACKGROUND_MONITOR] ?: defaults.backgroundMonitor,
            monitorHeadsUp = prefs[MONITOR_HEADS_UP] ?: defaults.monitorHeadsUp,
            suppressBatteryNotice = prefs[SUPPRESS_BATTERY_NOTICE] ?: defaults.suppressBatteryNotice,
            showAllMonitorOperations = prefs[SHOW_ALL_MONITOR_OPERATIONS] ?: defaults.showAllMonitorOperations,
            suppressAllOperationsWarning = prefs[SUPPRESS_ALL_OPERATIONS_WARNING] ?: defaults.suppressAllOperationsWarning,
            saveIndividualHistory = prefs[SAVE_INDIVIDUAL_HISTORY] ?: defaults.saveIndividualHistory,
            savedHistoryOperations = prefs[SAVED_HISTORY_OPERATIONS] ?: defaults.savedHistoryOperations,
        )
    }

    // Each setter runs its own edit, so two setters called one after the other give two writes,
    // and the flow may emit between them.
    suspend fun setHideSystemApps(value: Boolean) = write(HIDE_SYSTEM_APPS, value)

    // Stored as the constant's name and read back through AppSortOrder.fromName; renaming a
    // constant makes the stored value read as the default.
    suspend fun setAppSortOrder(order: AppSortOrder) {
        store.edit { it[APP_SORT_ORDER] = order.name }
    }

    suspend fun setAppTheme(theme: AppTheme) {
        store.edit { it[APP_THEME] = theme.name }
    }

    suspend fun setSuppressDenyFallbackNotice(value: Boolean) = write(SUPPRESS_DENY_FALLBACK_NOTICE, value)

    suspend fun setSuppressPermissionFlagNotice(value: Boolean) = write(SUPPRESS_PERMISSION_FLAG_NOTICE, value)

    suspend fun setAutoApplyNewAppTemplate(value: Boolean) = write(AUTO_APPLY_NEW_APP_TEMPLATE, value)

    suspend fun setInstantNewAppRules(value: Boolean) = write(INSTANT_NEW_APP_RULES, value)

    suspend fun setBackgroundMonitor(value: Boolean) = write(BACKGROUND_MONITOR, value)

    suspend fun setMonitorHeadsUp(value: Boolean) = write(MONITOR_HEADS_UP, value)

    suspend fun setSuppressBatteryNotice(value: Boolean) = write(SUPPRESS_BATTERY_NOTICE, value)

    suspend fun setShowAllMonitorOperations(value: Boolean) = write(SHOW_ALL_MONITOR_OPERATIONS, value)

    suspend fun setSuppressAllOperationsWarning(value: Boolean) = write(SUPPRESS_ALL_OPERATIONS_WARNING, value)

    suspend fun setSaveIndividualHistory(value: Boolean) = write(SAVE_INDIVIDUAL_HISTORY, value)

    /** Adds or removes one operation inside a single edit, so concurrent toggles do not drop each other. */
    suspend fun setHistoryOperationSaved(operation: String, saved: Boolean) {
        // Reading and writing happen in the same edit, so toggles of different operations both end
        // up in the set. For example, saving B on {A} gives {A, B}, and removing A then gives {B}.
        // Adding a present name or removing an absent one leaves the set as it was.
        store.edit { prefs ->
            val current = prefs[SAVED_HISTORY_OPERATIONS].orEmpty()
            prefs[SAVED_HISTORY_OPERATIONS] = if (saved) current + operation else current - operation
        }
    }

    /** Writes only the fields the backup holds; the others keep their stored values. */
    suspend fun applyBackup(backup: UserSettingsBackup) {
        // All puts share one edit, so the flow sees the backup applied at once and never key by
        // key. appTheme and backgroundMonitor are not among the keys written here.
        store.edit { prefs ->
            prefs.put(HIDE_SYSTEM_APPS, backup.hideSystemApps)
            prefs.put(SUPPRESS_DENY_FALLBACK_NOTICE, backup.suppressDenyFallbackNotice)
            prefs.put(SUPPRESS_PERMISSION_FLAG_NOTICE, backup.suppressPermissionFlagNotice)
            prefs.put(AUTO_APPLY_NEW_APP_TEMPLATE, backup.autoApplyNewAppTemplate)
            prefs.put(INSTANT_NEW_APP_RULES, backup.instantNewAppRules)
            prefs.put(MONITOR_HEADS_UP, backup.monitorHeadsUp)
            prefs.put(SUPPRESS_BATTERY_NOTICE, backup.suppressBatteryNotice)
            prefs.put(SHOW_ALL_MONITOR_OPERATIONS, backup.showAllMonitorOperations)
            prefs.put(SUPPRESS_ALL_OPERATIONS_WARNING, backup.suppressAllOperationsWarning)
            prefs.put(SAVE_INDIVIDUAL_HISTORY, backup.saveIndividualHistory)
            prefs.put(SAVED_HISTORY_OPERATIONS, backup.savedHistoryOperations)
            // The backup's sort order is nullable: when it is absent, the stored order stays; when
            // present, it is stored by name, as in setAppSortOrder.
            prefs.put(APP_SORT_ORDER, backup.appSortOrder?.name)
        }
    }

    // Shared by every Boolean setter; each call is one edit of one key.
    private suspend fun write(key: Preferences.Key<Boolean>, value: Boolean) {
        store.edit { it[key] = value }
    }

    // A null value is skipped and never removes the key, so null in a backup means keep, not
    // clear.
    private fun <T> MutablePreferences.put(key: Preferences.Key<T>, value: T?) {
        if (value != null) this[key] = value
    }

    // The key strings are what the file stores; changing one makes the old value unread and the
    // default return.
    private companion object {
        val HIDE_SYSTEM_APPS = booleanPreferencesKey("hide_system_apps")
        val APP_SORT_ORDER = stringPreferencesKey("app_sort_order")
        val APP_THEME = stringPreferencesKey("app_theme")
        val SUPPRESS_DENY_FALLBACK_NOTICE = booleanPreferencesKey("suppress_deny_fallback_notice")
        val SUPPRESS_PERMISSION_FLAG_NOTICE = booleanPreferencesKey("suppress_permission_flag_notice")
        val AUTO_APPLY_NEW_APP_TEMPLATE = booleanPreferencesKey("auto_apply_new_app_template")
        val INSTANT_NEW_APP_RULES = booleanPreferencesKey("instant_new_app_rules")
        val BACKGROUND_MONITOR = booleanPreferencesKey("background_monitor")
        val MONITOR_HEADS_UP = booleanPreferencesKey("monitor_heads_up")
        val SUPPRESS_BATTERY_NOTICE = booleanPreferencesKey("suppress_battery_notice")
        val SHOW_ALL_MONITOR_OPERATIONS = booleanPreferencesKey("show_all_monitor_operations")
        val SUPPRESS_ALL_OPERATIONS_WARNING = booleanPreferencesKey("suppress_all_operations_warning")
        val SAVE_INDIVIDUAL_HISTORY = booleanPreferencesKey("save_individual_history")
        val SAVED_HISTORY_OPERATIONS = stringSetPreferencesKey("saved_history_operations")
    }
}
