package dev.gallanix.appopsnext.appops

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so only one DataStore ever opens this file name.
 */
val Context.appOpsCapabilityDataStore: DataStore<Preferences> by preferencesDataStore("app_ops_capabilities")
