/*
 * Bridges the guard repository and the guard screen. Repository flows for mode, rules and events
 * become StateFlows, and user actions are launched on viewModelScope as repository writes, so
 * callers never wait for them. A manual check goes to the application's guard controller instead,
 * and the checking flag tracks it. The auto-include-system setting is copied into Compose snapshot
 * state by a collector started in init.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.guard.GuardEvent
import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.guard.GuardRepository
import dev.gallanix.appopsnext.guard.GuardRule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GuardViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<AppOpsNextApplication>()
    private val repository: GuardRepository = app.guardRepository

    /**
     * Eagerly starts collecting when the view model is built and stops only when viewModelScope is
     * cancelled; until the first emission, readers see OFF or an empty list.
     */
    val mode: StateFlow<GuardMode> = repository.mode
        .stateIn(viewModelScope, SharingStarted.Eagerly, GuardMode.OFF)
    val rules: StateFlow<List<GuardRule>> = repository.rules
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val events: StateFlow<List<GuardEvent>> = repository.events
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val mutableChecking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = mutableChecking.asStateFlow()

    /**
     * Holds false until the repository's first value arrives through the collector in init.
     */
    private val autoIncludeSystemState = mutableStateOf(false)

    /** Whether batch changes may add guard rules for system apps; snapshot state for the screen. */
    val autoIncludeSystem: Boolean get() = autoIncludeSystemState.value

    init {
        viewModelScope.launch { repository.autoIncludeSystem.collect { autoIncludeSystemState.value = it } }
    }

    fun setMode(mode: GuardMode) {
        viewModelScope.launch { repository.setMode(mode) }
    }

    fun setAutoIncludeSystem(include: Boolean) {
        viewModelScope.launch { repository.setAutoIncludeSystem(include) }
    }

    fun setAutoRestore(rule: GuardRule, enabled: Boolean) {
        viewModelScope.launch {
            // Only the auto-restore flag changes; every other field keeps the value the caller
            // passed in.
            val updated = rule.copy(autoRestore = enabled)
            repository.upsert(updated)
        }
    }

    fun remove(rule: GuardRule) {
        viewModelScope.launch { repository.remove(rule.id) }
    }

    fun checkNow() {
        // Ignore requests while a check is already running
        if (mutableChecking.value) return
        // Set before launching, so a second call made before the coroutine starts is already
        // ignored; the finally block clears it even when runCheck throws or the scope is
        // cancelled.
        mutableChecking.value = true
        viewModelScope.launch {
            try {
                app.guardController.runCheck("manual")
            } finally {
                mutableChecking.value = false
            }
        }
    }

    fun clearEvents() {
        viewModelScope.launch { repository.clearEvents() }
    }
}
