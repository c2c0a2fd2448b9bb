/*
 * Captures mode-watcher registrations once per refresh, groups them by caller, and attaches the
 * installed apps that share each caller's UID. refresh first publishes a loading-only state, then
 * a coroutine in viewModelScope replaces it with either a sorted owner list or an unavailable
 * flag. Each write builds a fresh state, so no owners or flags carry over from an earlier load.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.app.Application
import android.os.Process
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.AppOpsWatchersRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Coordinates one full watcher capture and the installed package inventory. */
class WatchersViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<AppOpsNextApplication>()
    private val repository = AppOpsWatchersRepository(app.privilegedServiceClient)
    private val mutableState = MutableStateFlow(WatchersUiState())
    val uiState: StateFlow<WatchersUiState> = mutableState.asStateFlow()

    fun refresh() {
        // Calls made while a load is running are ignored, so refresh starts at most one capture at
        // a time.
        if (mutableState.value.loading) return
        mutableState.value = WatchersUiState(loading = true)
        viewModelScope.launch {
            try {
                val snapshot = repository.read()
                // An unrecognized snapshot is thrown as an error so it ends in the same
                // unavailable state as a failed read.
                if (!snapshot.recognized) {
                    error("Unrecognized watcher format")
                }
                val capturedAt = System.currentTimeMillis()
                val appsByUid = app.installedAppsRepository.loadInstalledApps()
                    .groupBy { it.uid }
                // One owner per UID and PID pair, so UID 10123 seen with two PIDs yields two
                // owners sharing one apps list. Because false sorts before true, app UIDs at or
                // above FIRST_APPLICATION_UID come first, then the rest, each ordered by UID and
                // then PID.
                val owners = snapshot.modeWatchers
                    .groupBy { it.callerUid to it.callerPid }
                    .map { (owner, registrations) ->
                        WatcherOwner(
                            uid = owner.first,
                            pid = owner.second,
                            apps = appsByUid[owner.first].orEmpty(),
                            registrations = registrations,
                        )
                    }
                    .sortedWith(compareBy<WatcherOwner> { it.uid < Process.FIRST_APPLICATION_UID }.thenBy { it.uid }.thenBy { it.pid })
                // Malformed entries only mark the result incomplete and still show the owners that
                // were parsed.
                mutableState.value = WatchersUiState(
                    capturedAtMillis = capturedAt,
                    incomplete = snapshot.malformedModeWatchers,
                    owners = owners,
                )
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation stops the coroutine instead of being logged as an
                // unavailable read.
                throw failure
            } catch (failure: Exception) {
                mutableState.value = WatchersUiState(unavailable = true)
                app.diagnosticLogRepository.warning("Watchers", "Unable to read mode watchers: ${failure.message}")
            }
        }
    }

}
