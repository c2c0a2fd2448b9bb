package dev.gallanix.appopsnext.newapps

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.gallanix.appopsnext.newapps.model.InstalledPackageFingerprint
import dev.gallanix.appopsnext.newapps.model.NewAppReconcileResult
import kotlinx.coroutines.flow.first

private val Context.newAppPolicyStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "new_app_policy_state")

/**
 * Remembers the installations seen so far (the baseline), the detected installations whose rules
 * are still to be applied, and the rule outcomes recorded for them.
 */
class NewAppPolicyStateRepository(private val context: Context) {

    /**
     * The first call only stores [installed] as the baseline. Later calls report installations
     * missing from the baseline as detected, queue them, and make [installed] the new baseline.
     */
    suspend fun reconcile(installed: List<InstalledPackageFingerprint>): NewAppReconcileResult {
        var result = NewAppReconcileResult(initializedBaseline = true, detected = emptyList())
        context.newAppPolicyStateDataStore.edit { preferences ->
            val current = installed.mapTo(mutableSetOf(), ::encode)
            val baseline = preferences[BASELINE]
            if (baseline != null) {
                val detected = current - baseline
                result = NewAppReconcileResult(initializedBaseline = false, detected = detected.mapNotNull(::decode))
                preferences[PENDING] = preferences[PENDING].orEmpty() + detected
            }
            preferences[BASELINE] = current
        }
        return result
    }

    suspend fun pending(): List<InstalledPackageFingerprint> =
        context.newAppPolicyStateDataStore.data.first()[PENDING].orEmpty().mapNotNull(::decode)

    suspend fun progress(installation: InstalledPackageFingerprint): List<NewAppRuleProgress> =
        context.newAppPolicyStateDataStore.data.first()[PROGRESS].orEmpty()
            .mapNotNull(NewAppRuleProgressCodec::decode)
            .filter { it.installation == installation }

    suspend fun recordProgress(progress: NewAppRuleProgress) {
        context.newAppPolicyStateDataStore.edit { preferences ->
            preferences[PROGRESS] = preferences[PROGRESS].orEmpty() + NewAppRuleProgressCodec.encode(progress)
        }
    }

    /** Drops a handled installation from the queue together with its recorded outcomes. */
    suspend fun complete(installation: InstalledPackageFingerprint) {
        context.newAppPolicyStateDataStore.edit { preferences ->
            preferences[PENDING] = preferences[PENDING].orEmpty() - encode(installation)
            preferences[PROGRESS] = preferences[PROGRESS].orEmpty()
                .filterNot { NewAppRuleProgressCodec.decode(it)?.installation == installation }
                .toSet()
        }
    }

    /** Forgets everything, so the next reconcile starts a new baseline. */
    suspend fun reset() {
        context.newAppPolicyStateDataStore.edit { it.clear() }
    }

    private fun encode(fingerprint: InstalledPackageFingerprint): String =
        "${fingerprint.packageName}$SEPARATOR${fingerprint.firstInstallTimeMillis}"

    private fun decode(value: String): InstalledPackageFingerprint? {
        val packageName = value.substringBefore(SEPARATOR)
        val time = value.substringAfter(SEPARATOR, "").toLongOrNull() ?: return null
        return InstalledPackageFingerprint(packageName, time)
    }

    private companion object {
        const val SEPARATOR = "\t"
        val BASELINE = stringSetPreferencesKey("baseline_v1")
        val PENDING = stringSetPreferencesKey("pending_v1")
        val PROGRESS = stringSetPreferencesKey("progress_v1")
    }
}
