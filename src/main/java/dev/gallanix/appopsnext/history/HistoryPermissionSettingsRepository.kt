/*
 * Keeps the user's chosen History operation names as one comma-joined string in a Preferences
 * DataStore, and reads them back as a Flow that falls back to a default list.
 */
package dev.gallanix.appopsnext.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate makes one DataStore for this file name, shared by every repository instance.
 */
private val Context.historyPermissionSettingsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "history_permission_settings")

/**
 * The operations shown in History, in the user's order. Until the user chooses, the operations the
 * system keeps individual records of by default are shown.
 */
internal class HistoryPermissionSettingsRepository(private val context: Context) {
    // Only a missing key gives the defaults. A stored empty string splits to one empty piece,
    // which is filtered out, leaving an empty list.
    val selectedOperationNames: Flow<List<String>> =
        context.historyPermissionSettingsDataStore.data.map { preferences ->
            preferences[SELECTED_OPERATIONS]?.split(',')?.filter { it.isNotEmpty() } ?: DEFAULT_OPERATIONS
        }

    // Names must not contain commas, because reading splits on them. An empty list is stored as an
    // empty string.
    suspend fun setSelectedOperationNames(operationNames: List<String>) {
        context.historyPermissionSettingsDataStore.edit { preferences ->
            preferences[SELECTED_OPERATIONS] = operationNames.joinToString(",")
        }
    }

    private companion object {
        val SELECTED_OPERATIONS = stringPreferencesKey("selected_operations")
        val DEFAULT_OPERATIONS = listOf("CAMERA", "RECORD_AUDIO", "FINE_LOCATION", "COARSE_LOCATION")
    }
}
