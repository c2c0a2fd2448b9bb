package dev.gallanix.appopsnext.monitor

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields a single DataStore backed by "monitor_targets".
 */
private val Context.monitorTargetsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "monitor_targets",
)
