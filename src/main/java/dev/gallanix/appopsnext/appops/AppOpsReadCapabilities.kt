package dev.gallanix.appopsnext.appops

import android.content.Context
import android.os.Build
import android.os.Process
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.gallanix.appopsnext.appops.binder.HiddenApiAccess
import dev.gallanix.appopsnext.apps.InstalledAppsRepository
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Kept top-level so only one DataStore ever opens this file name.
 */
val Context.appOpsCapabilityDataStore: DataStore<Preferences> by preferencesDataStore("app_ops_capabilities")

/**
 * Decides which AppOps reads go over the binder instead of text.
 *
 * The decision comes from a probe whose result is cached in a DataStore, keyed by the OS
 * build fingerprint and this app's version code, so a matching cache entry skips the probe.
 * A capability the probe did not vouch for is not enabled and stays on text.
 */
class AppOpsReadCapabilities(
    private val context: Context,
    private val structured: StructuredAppOpsReads,
    private val probe: AppOpsReadProbe,
    private val installedApps: InstalledAppsRepository,
    private val log: DiagnosticLogRepository,
) {
    private val dataStore = context.appOpsCapabilityDataStore
    private val mutex = Mutex()
    private val mutableStatus = MutableStateFlow(Status())

    val status: StateFlow<Status> = mutableStatus.asStateFlow()

    /**
     * Enable binder reads for every capability the cache (or a fresh probe) vouches for, and
     * record what ran. Safe to call repeatedly; concurrent callers serialize.
     */
    suspend fun resolve() {
        mutex.withLock {
            val key = buildKey()
            val cached = StoredReadProbeCodec.decode(dataStore.data.first()[PROBE_KEY])
            // A missing entry, or one written under another fingerprint or version code, counts as
            // a miss and triggers a fresh probe.
            if (cached != null && cached.buildKey == key) {
                structured.enable(cached.capabilities)
                mutableStatus.value = Status(Source.CACHED, cached)
                return
            }

            try {
                val result = runProbe()
                val stored = StoredReadProbe(
                    buildKey = key,
                    capabilities = result.capabilities,
                    probedAtMillis = System.currentTimeMillis(),
                    notes = result.notes,
                )
                // The verdict is persisted before anything is enabled, so a failed write lands in
                // the catch and every read stays on text.
                dataStore.edit { it[PROBE_KEY] = StoredReadProbeCodec.encode(stored) }
                structured.enable(stored.capabilities)
                mutableStatus.value = Status(Source.PROBED, stored)
                log.info(SOURCE, "Read probe: ${describe(stored)}")
            } catch (cancelled: CancellationException) {
                // Cancellation has to be rethrown before the generic catch below, which would
                // otherwise swallow it, record a failed probe and turn every binder read off.
                throw cancelled
            } catch (e: Exception) {
                // Probe or DataStore failure. Enable nothing — every read stays on text.
                structured.enable(emptySet())
                // A failed status carries no probe, so [report] prints only the short form.
                mutableStatus.value = Status(Source.FAILED)
                log.error(SOURCE, "Read probe failed", e)
            }
        }
    }

    /**
     * Drops the cached verdict after a binder read failed at runtime, so the next
     * [resolve] probes again.
     */
    suspend fun invalidate(capability: AppOpsReadCapability, error: Throwable) {
        log.warning(
            SOURCE,
            "Binder read ${capability.name} failed and falls back to text: ${error.javaClass.simpleName}: ${error.message}",
        )
        // Binder reads already enabled stay enabled; only the next [resolve] finds no cache entry
        // and probes again.
        dataStore.edit { it.remove(PROBE_KEY) }
    }

    private suspend fun runProbe(): AppOpsReadProbeResult {
        val installed = installedApps.loadInstalledApps().map { it.uid to it.packageName }
        // This app plus any installed Settings package serve as the extra probe targets.
        val other = listOf(Process.myUid() to context.packageName) +
            installed.filter { (_, name) -> name == SETTINGS_PACKAGE }
        // Android gives each user its own block of 100000 UIDs, so this is the user id; for
        // example UID 1010123 gives user 10.
        return probe.run(Process.myUid() / PER_USER_RANGE, installed, other)
    }

    /** Ties the verdict to both the ROM fingerprint and this app's version code. */
    private fun buildKey(): String {
        @Suppress("DEPRECATION")
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // For example, version code 42 gives "<fingerprint>#42", so an OS update or an app update
        // each force a re-probe.
        return "${Build.FINGERPRINT}#$versionCode"
    }

    data class Status(
        val source: Source = Source.NOT_RUN,
        val probe: StoredReadProbe? = null,
    )

    enum class Source { NOT_RUN, CACHED, PROBED, FAILED }

    companion object {
        private const val SOURCE = "AppOpsReads"
        private const val PER_USER_RANGE = 100000

        /** Extra probe target next to this app. */
        private const val SETTINGS_PACKAGE = "com.android.settings"

        /**
         * Renaming this key leaves stored verdicts unread, so every install probes again.
         */
        private val PROBE_KEY: Preferences.Key<String> = stringPreferencesKey("read_probe_v1")

        /**
         * Diagnostics line showing, per capability, which transport is in use and, when a
         * probe has run, its details.
         */
        fun report(status: Status, enabled: Set<AppOpsReadCapability>): String {
            val reads = AppOpsReadCapability.entries.joinToString(",") { capability ->
                val transport = if (capability in enabled) "binder" else "text"
                "${capability.name.lowercase()}=$transport"
            }
            // The short form applies when no probe ran or it failed.
            val probe = status.probe ?: return "$reads (probe=${status.source.name.lowercase()})"
            return "$reads (probe=${status.source.name.lowercase()}, " +
                "probedAt=${probe.probedAtMillis}, hiddenApiExemption=${HiddenApiAccess.exempted}, " +
                "build=${probe.buildKey})" +
                probe.notes.takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = "\nreadProbe=").orEmpty()
        }

        fun describe(probe: StoredReadProbe): String {
            val verdict = AppOpsReadCapability.entries.joinToString(", ") {
                "${it.name}=${if (it in probe.capabilities) "binder" else "text"}"
            }
            val notes = probe.notes.takeIf { it.isNotEmpty() }?.joinToString(prefix = "; ", separator = ", ").orEmpty()
            return verdict + notes
        }
    }
}
