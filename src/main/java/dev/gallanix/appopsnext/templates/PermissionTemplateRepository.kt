package dev.gallanix.appopsnext.templates

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore for this file; a second instance throws.
 */
private val Context.permissionTemplatesDataStore: DataStore<Preferences> by preferencesDataStore(name = "permission_templates")
