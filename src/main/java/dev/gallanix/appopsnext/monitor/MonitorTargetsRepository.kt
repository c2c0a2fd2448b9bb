package dev.gallanix.appopsnext.monitor

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields a single DataStore backed by "monitor_targets".
 */
private val Context.monitorTargetsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "monitor_targets",
)

/** The apps and ops the monitor watches, and the settings of each watch point. */
class MonitorTargetsRepository(context: Context) {
    private val store = context.monitorTargetsDataStore

    fun getTargets(): Flow<List<MonitorTarget>> =
        store.data.map { MonitorTargetsCodec.decode(it[TARGETS].orEmpty()) }

    fun getPointSettings(): Flow<List<MonitorPointSettings>> =
        store.data.map { MonitorPointSettingsCodec.decode(it[POINTS].orEmpty()) }

    /** Replaces the parts given; a null part stays as stored. */
    suspend fun replace(targets: List<MonitorTarget>?, points: List<MonitorPointSettings>?) {
        store.edit { prefs ->
            targets?.let { prefs[TARGETS] = MonitorTargetsCodec.encode(it) }
            points?.let { prefs[POINTS] = MonitorPointSettingsCodec.encode(it) }
        }
    }

    /** Sets the ops watched for [packageName]; no ops drops the app from the targets. */
    suspend fun setOperations(packageName: String, operations: Set<String>) {
        store.edit { prefs ->
            val others = MonitorTargetsCodec.decode(prefs[TARGETS].orEmpty()).filter { it.packageName != packageName }
            val target = MonitorTarget(packageName, operations).takeIf { operations.isNotEmpty() }
            prefs[TARGETS] = MonitorTargetsCodec.encode(others + listOfNotNull(target))
        }
    }

    /** Changes the settings of one point, starting from the defaults when it has none yet. */
    suspend fun updatePoint(
        packageName: String,
        operationName: String,
        change: (MonitorPointSettings) -> MonitorPointSettings,
    ) {
        store.edit { prefs ->
            val points = MonitorPointSettingsCodec.decode(prefs[POINTS].orEmpty())
            val current = points.firstOrNull { it.packageName == packageName && it.operationName == operationName }
                ?: MonitorPointSettings(packageName, operationName)
            prefs[POINTS] = MonitorPointSettingsCodec.encode(points.filterNot { it === current } + change(current))
        }
    }

    private companion object {
        val TARGETS = stringPreferencesKey("targets_v1")
        val POINTS = stringPreferencesKey("points_v1")
    }
}
