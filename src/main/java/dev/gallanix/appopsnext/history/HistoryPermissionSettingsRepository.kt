package dev.gallanix.appopsnext.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; a second instance for that file fails.
 */
private val Context.historyPermissionSettingsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "history_permission_settings")
