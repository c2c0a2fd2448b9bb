/*
 * Builds the state for the installed-app list screen by combining the loaded apps, search text,
 * loading flags, user settings, available users and selected user into one StateFlow. Apps arrive
 * only through load(), which runs at most one job at a time. When no user is selected it reads the
 * shared repository, otherwise the per-user source. Creating the ViewModel starts a forced load
 * and reloads the user list on each Connected state from the privileged service. Changing the user
 * clears the list and query, cancels any running load and starts a fresh one.
 */
package dev.gallanix.appopsnext.presentation.app_list

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.apps.AppListFilter
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.InstalledAppsRepository
import dev.gallanix.appopsnext.apps.model.AndroidUser
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.settings.UserSettings
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppListViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private companion object {
        private const val LOG_SOURCE = "AppList"
        /**
         * Shortest time the indicator stays up on a user-started refresh; load() waits out the
         * rest when loading finishes sooner.
         */
        private const val MIN_REFRESH_INDICATOR_MILLIS = 400L
    }

    private val repository: InstalledAppsRepository =
        getApplication<AppOpsNextApplication>().installedAppsRepository
    private val settingsRepository = getApplication<AppOpsNextApplication>().userSettingsRepository
    private val diagnosticLog = getApplication<AppOpsNextApplication>().diagnosticLogRepository

    private val userApps = getApplication<AppOpsNextApplication>().userAppsRepository
    private val privilegedServiceClient = getApplication<AppOpsNextApplication>().privilegedServiceClient

    private val users = MutableStateFlow<List<AndroidUser>>(emptyList())
    private val installedApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    private val searchQuery = MutableStateFlow("")
    /**
     * Starts true to match the forced load launched from init.
     */
    private val isLoading = MutableStateFlow(true)
    private val loadFailed = MutableStateFlow(false)

    /**
     * While this job is active, load() returns early, so a second request during a load is dropped
     * rather than queued.
     */
    private var loadJob: Job? = null

    /**
     * With seven flows, combine takes its array form, so each value is cast by index and the index
     * order must match the order of the flows passed. SharingStarted.Eagerly starts collecting in
     * viewModelScope at once, and any source change emits a new state.
     */
    val uiState: StateFlow<AppListUiState> =
        combine(
            installedApps,
            searchQuery,
            isLoading,
            loadFailed,
            settingsRepository
                .settings,
            users,
            userApps.selectedUserId,
        ) { values: Array<Any?> ->
            @Suppress("UNCHECKED_CAST")
            val source = values[0] as List<InstalledApp>
            val queryText = values[1] as String
            val loading = values[2] as Boolean
            val failed = values[3] as Boolean
            val settings = values[4] as UserSettings
            @Suppress("UNCHECKED_CAST")
            val availableUsers = values[5] as List<AndroidUser>
            val userId = values[6] as Int?
            val onlyUserApps =
                if (settings.hideSystemApps) {
                    source.filterNot { it.isSystemApp }
                } else {
                    source
                }
            // Sorting runs after system apps are hidden, and the search filter runs on the sorted
            // list, so filteredApps keeps the chosen order. totalAppCount still counts the
            // unfiltered source, e.g. 120 apps with 80 system apps hidden gives totalAppCount 120
            // and 40 sourceApps.
            val sourceApps = settings.appSortOrder.sort(onlyUserApps)
            AppListUiState(
                searchQuery = queryText,
                totalAppCount = source.size,
                sourceApps = sourceApps,
                filteredApps =
                    AppListFilter.apply(
                        apps = sourceApps,
                        query = queryText,
                    ),
                isLoading = loading,
                loadFailed = failed,
                users = availableUsers,
                selectedUserId = userId,
                currentUserId = userApps.currentUserId,
                sortOrder = settings.appSortOrder,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = AppListUiState(),
        )

    init {
        load(forceRefresh = true, showRefreshIndicator = false)
        // Collects for the ViewModel's lifetime, so every Connected emission reloads users, not
        // just the first.
        viewModelScope.launch {
            privilegedServiceClient.state.collect { state ->
                if (state is PrivilegedServiceState.Connected) loadUsers()
            }
        }
    }

    fun selectUser(userId: Int?) {
        // The current user is stored as null, so null always means the current user; with
        // currentUserId 0, selectUser(0) gives target null.
        val target =
            if (userId == null || userId == userApps.currentUserId) null else userId
        val previous = userApps.selectedUserId.value
        // Returning here keeps the list and query when the selection would not change.
        if (target == previous) return
        userApps.select(target)
        searchQuery.value = ""
        installedApps.value = emptyList()
        // load() returns early while a job is active, so the old job must be cancelled and cleared
        // first or the new user's apps would not load.
        loadJob?.cancel()
        loadJob = null
        load(forceRefresh = true, showRefreshIndicator = false)
    }

    private suspend fun loadUsers() {
        val available = userApps.loadUsers()
        users.value = available
        val selected = userApps.selectedUserId.value
        // A selected user that is no longer listed falls back to the current user, which also
        // reloads the apps.
        if (selected != null && available.none { it.id == selected }) selectUser(null)
    }

    fun setSortOrder(order: AppSortOrder) {
        viewModelScope.launch { settingsRepository.setAppSortOrder(order) }
    }

    fun updateSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun refresh() {
        load(forceRefresh = true, showRefreshIndicator = true)
    }

    fun refreshAfterResume() {
        // Resuming reloads without forcing, and only when a list is already shown.
        if (installedApps.value.isNotEmpty()) {
            load(forceRefresh = false, showRefreshIndicator = false)
        }
    }

    private fun load(
        forceRefresh: Boolean,
        showRefreshIndicator: Boolean,
    ) {
        if (loadJob?.isActive == true) return
        loadJob =
            viewModelScope.launch {
                isLoading.value = true
                loadFailed.value = false
                val startedAt = SystemClock.elapsedRealtime()
                diagnosticLog.info(LOG_SOURCE, "Loading installed applications.")
                runCatching {
                    // The user is read when the job starts; forceRefresh is passed only to the
                    // shared repository.
                    val userId = userApps.selectedUserId.value
                    if (userId == null) {
                        repository.loadInstalledApps(forceRefresh = forceRefresh)
                    } else {
                        userApps.loadApps(userId)
                    }
                }.onSuccess { apps ->
                    installedApps.value = apps
                    diagnosticLog.info(
                        source = LOG_SOURCE,
                        message =
                            "Installed applications loaded. " +
                                "count=${apps.size}, " +
                                "durationMs=${SystemClock.elapsedRealtime() - startedAt}",
                    )
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // The previous list stays in installedApps, so a failed reload keeps showing
                    // old data.
                    loadFailed.value = true
                    diagnosticLog.error(
                        source = LOG_SOURCE,
                        message =
                            "Unable to load installed applications. " +
                                "durationMs=${SystemClock.elapsedRealtime() - startedAt}",
                        throwable = error,
                    )
                }
                // Keep the refresh indicator visible for a minimum duration.
                if (showRefreshIndicator) {
                    // E.g. a load taking 150 ms waits 250 ms more; one taking 600 ms gives -200,
                    // which is coerced to no wait.
                    val remainingMillis =
                        MIN_REFRESH_INDICATOR_MILLIS -
                            (SystemClock.elapsedRealtime() - startedAt)
                    delay(remainingMillis.coerceAtLeast(0L))
                }
                // Reached after both success and failure, so the loading flag is cleared either
                // way.
                isLoading.value = false
            }
    }
}
