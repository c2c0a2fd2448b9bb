package dev.gallanix.appopsnext.guard

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Each store name is its file; renaming one leaves earlier saved data unread.
 */
private val Context.guardRulesDataStore by preferencesDataStore(name = "guard_rules")

private val Context.guardStateDataStore by preferencesDataStore(name = "guard_state")
