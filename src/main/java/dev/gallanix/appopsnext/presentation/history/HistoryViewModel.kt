/*
 * Reads app-op history for each selected operation through the privileged service and turns it
 * into the History screen state. Per-operation snapshots, failure reasons and the merged archive
 * each live in their own flow; combine joins them with the saved selection and user settings into
 * uiState. Loads start when History becomes visible, on a manual refresh, when the service
 * connects while visible, and after the selection changes. Only one load runs at a time, and
 * unless forced it reads only operations whose snapshot is stale or failed. Each successful read
 * replaces that operation's snapshot, is recorded to the archive, and is followed at the end by a
 * fresh archive merge.
 */
package dev.gallanix.appopsnext.presentation.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.ArchivedHistory
import dev.gallanix.appopsnext.history.HistoryArchiveRecorder
import dev.gallanix.appopsnext.history.HistoryPermissionOrdering
import dev.gallanix.appopsnext.history.HistoryReadException
import dev.gallanix.appopsnext.history.HistoryReader
import dev.gallanix.appopsnext.history.HistorySnapshot
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.settings.UserSettings
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private companion object {
        private const val LOG_SOURCE = "History"
        /** A snapshot younger than this is not read again when History becomes visible. */
        private const val STALE_AFTER_MILLIS = 5 * 60 * 1000L
    }

    /**
     * Each dependency comes from the application object, so the Application must be an
     * AppOpsNextApplication.
     */
    private val privilegedServiceClient = getApplication<AppOpsNextApplication>().privilegedServiceClient
    private val installedAppsRepository = getApplication<AppOpsNextApplication>().installedAppsRepository
    private val settingsRepository = getApplication<AppOpsNextApplication>().userSettingsRepository
    private val diagnosticLog = getApplication<AppOpsNextApplication>().diagnosticLogRepository
    private val permissionSettings = getApplication<AppOpsNextApplication>().historyPermissionSettingsRepository
    private val archiveStore = getApplication<AppOpsNextApplication>().historyArchiveStore
    private val archiveRecorder = HistoryArchiveRecorder(archiveStore)
    private val reader = HistoryReader(privilegedServiceClient)

    /**
     * The catalogue in the order of the display catalog's known operations; the management dialog
     * reuses this order.
     */
    private val catalogue = AppOpDisplayCatalog.knownOperations().map { HistoryPermission(it.shellName) }
    /**
     * Keyed by shell operation name; entries are only added or replaced, so a deselected operation
     * keeps its snapshot in memory.
     */
    private val snapshots = MutableStateFlow<Map<String, HistorySnapshot>>(emptyMap())
    /**
     * An entry is removed when a later read of that operation succeeds.
     */
    private val failures = MutableStateFlow<Map<String, AppOpHistoryFailureReason>>(emptyMap())
    private val archive = MutableStateFlow<Map<String, ArchivedHistory>>(emptyMap())
    private val isLoading = MutableStateFlow(false)
    /**
     * Set by each fetch and read by the archive collector; until the first fetch, that collector
     * merges the archive against an empty list.
     */
    private var installedApps: List<InstalledApp> = emptyList()
    private var visible = false
    private var loadJob: Job? = null

    /**
     * The casts below depend on the order of the flows passed to combine.
     */
    val uiState: StateFlow<HistoryUiState> =
        combine(
            permissionSettings.selectedOperationNames,
            settingsRepository.settings,
            snapshots,
            failures,
            archive,
            isLoading,
        ) { values: Array<Any?> ->
            @Suppress("UNCHECKED_CAST")
            val selected = (values[0] as List<String>).map(::HistoryPermission)
            val settings = values[1] as UserSettings
            @Suppress("UNCHECKED_CAST")
            val fetched = values[2] as Map<String, HistorySnapshot>
            @Suppress("UNCHECKED_CAST")
            val failed = (values[3] as Map<String, AppOpHistoryFailureReason>)
                .filterKeys { name -> selected.any { it.shellOperationName == name } }
            @Suppress("UNCHECKED_CAST")
            val archived = values[4] as Map<String, ArchivedHistory>
            // Every read failing is one failure; some failing is a partial one.
            val allFailed = failed.isNotEmpty() && failed.size == selected.size
            HistoryUiState(
                permissions = HistorySnapshotPresentation.resolve(
                    permissions = selected,
                    snapshots = fetched,
                    failures = failed,
                    hideSystemApps = settings.hideSystemApps,
                    archive = archived,
                ),
                availablePermissions = (catalogue + selected).distinct(),
                isLoading = values[5] as Boolean,
                saveIndividualHistory = settings.saveIndividualHistory,
                partialFailureCount = if (allFailed) 0 else failed.size,
                failureReason = if (allFailed) failed.values.first() else null,
                updatedAtMillis = selected.mapNotNull { fetched[it.shellOperationName]?.fetchedAtMillis }.maxOrNull(),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = HistoryUiState(),
        )

    init {
        // Re-merges the archive on the IO dispatcher each time the stored summary changes.
        viewModelScope.launch {
            // A deletion in Settings changes the summary, and the merged archive follows it.
            archiveStore.summary.collect { archive.value = withContext(Dispatchers.IO) { archiveStore.archived(installedApps) } }
        }
        viewModelScope.launch {
            // A connection triggers a load only while History is visible.
            privilegedServiceClient.state.collect { state ->
                if (state is PrivilegedServiceState.Connected && visible) load(force = false)
            }
        }
    }

    fun refresh() {
        // Forcing rereads every selected operation, fresh or not.
        load(force = true)
    }

    /** Becoming visible reads again the operations whose snapshot is stale or failed. */
    fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) load(force = false)
    }

    fun setPermissions(permissions: List<String>) {
        viewModelScope.launch {
            // The saved order is merged with the dialog's names and the catalogue before it is
            // stored.
            val current = permissionSettings.selectedOperationNames.first().map(::HistoryPermission)
            val selection = HistoryPermissionOrdering.mergeSelection(current, permissions, catalogue)
            permissionSettings.setSelectedOperationNames(selection.map { it.shellOperationName })
            // A running load read the old selection; the new operations are read after it.
            loadJob?.join()
            load(force = false)
        }
    }

    fun setPermissionOrder(order: List<String>) {
        viewModelScope.launch {
            val current = permissionSettings.selectedOperationNames.first().map(::HistoryPermission)
            // A null result means the order cannot be applied, and nothing is written.
            val reordered = HistoryPermissionOrdering.reorder(current, order) ?: return@launch
            permissionSettings.setSelectedOperationNames(reordered.map { it.shellOperationName })
        }
    }

    private fun load(force: Boolean) {
        // A load that is already running absorbs further calls, so repeated refreshes coalesce.
        if (loadJob?.isActive == true) return
        loadJob =
            viewModelScope.launch {
                val now = System.currentTimeMillis()
                // Unforced, an operation is due if its last read failed or its snapshot is not
                // fresh; one fetched six minutes ago is past the five-minute limit.
                val due = permissionSettings.selectedOperationNames.first().filter { name ->
                    force || name in failures.value ||
                        !HistorySnapshotFreshness.isFresh(snapshots.value[name]?.fetchedAtMillis, now, STALE_AFTER_MILLIS)
                }
                // Nothing due leaves isLoading untouched, so the indicator does not flash.
                if (due.isEmpty()) return@launch
                isLoading.value = true
                try {
                    fetch(due)
                } finally {
                    // Runs on success, failure and cancellation alike, so the indicator cannot
                    // stay on.
                    isLoading.value = false
                }
            }
    }

    private suspend fun fetch(operationNames: List<String>) {
        // Without a connection, every due operation is marked unavailable and its existing
        // snapshot is kept.
        if (!privilegedServiceClient.ensureConnected()) {
            failures.value += operationNames.associateWith { AppOpHistoryFailureReason.BACKEND_UNAVAILABLE }
            diagnosticLog.warning(LOG_SOURCE, "History not read: the privileged service is not connected.")
            return
        }
        // Apps and settings are read once per fetch and shared by all of its operations.
        val apps = installedAppsRepository.loadInstalledApps()
        installedApps = apps
        val settings = settingsRepository.settings.first()
        for (name in operationNames) {
            try {
                val events = reader.read(name)
                // System apps stay in the snapshot; the presentation hides them per setting.
                val snapshot = HistorySnapshot(
                    events = HistoryEventResolver.resolve(events, apps, hideSystemApps = false),
                    fetchedAtMillis = System.currentTimeMillis(),
                )
                snapshots.value += name to snapshot
                // The failure is cleared after the snapshot is stored, so the operation shows its
                // new data.
                failures.value -= name
                withContext(Dispatchers.IO) { archiveRecorder.record(settings, name, snapshot) }
                diagnosticLog.info(LOG_SOURCE, "History of $name read. events=${events.size}")
            } catch (error: HistoryReadException) {
                failures.value += name to error.reason
                diagnosticLog.warning(LOG_SOURCE, "History of $name not read: ${error.reason}.")
            }
        }
        // The archive is re-merged once after all reads, against the app list of this fetch.
        archive.value = withContext(Dispatchers.IO) { archiveStore.archived(apps) }
    }
}
