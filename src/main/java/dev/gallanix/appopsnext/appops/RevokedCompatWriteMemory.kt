package dev.gallanix.appopsnext.appops

import android.content.Context

/**
 * Remembers the REVOKED_COMPAT flags this app set, per uid, package and op, so the flag is
 * cleared again when the op goes back to a permissive mode. Kept in shared preferences.
 */
class RevokedCompatWriteMemory(context: Context) {
    private val preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun contains(uid: Int, packageName: String, stableOperationName: String): Boolean =
        key(uid, packageName, stableOperationName) in entries()

    @Synchronized
    fun remember(uid: Int, packageName: String, stableOperationName: String) {
        preferences.edit().putStringSet(KEY, entries() + key(uid, packageName, stableOperationName)).apply()
    }

    @Synchronized
    fun forget(uid: Int, packageName: String, stableOperationName: String) {
        preferences.edit().putStringSet(KEY, entries() - key(uid, packageName, stableOperationName)).apply()
    }

    private fun entries(): Set<String> = preferences.getStringSet(KEY, emptySet()).orEmpty().toSet()

    private fun key(uid: Int, packageName: String, stableOperationName: String) =
        "$uid|$packageName|$stableOperationName"

    private companion object {
        const val FILE_NAME = "revoked_compat_writes"
        const val KEY = "entries"
    }
}
