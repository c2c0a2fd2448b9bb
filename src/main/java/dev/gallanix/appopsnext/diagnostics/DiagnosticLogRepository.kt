/*
 * Stores diagnostic events as an immutable list inside a StateFlow; each add builds a new list
 * trimmed to the newest CAPACITY entries, so collectors see whole snapshots.
 */
package dev.gallanix.appopsnext.diagnostics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

enum class DiagnosticLevel { INFO, WARNING, ERROR }

data class DiagnosticLogEntry(
    val timeMillis: Long,
    val level: DiagnosticLevel,
    val source: String,
    val message: String,
    val throwable: Throwable? = null,
)

/**
 * In-memory event log of this process, oldest first. Only the last [CAPACITY] entries are kept.
 * Safe to call from any thread (binder and service callbacks log here too).
 */
class DiagnosticLogRepository {
    private val _entries = MutableStateFlow<List<DiagnosticLogEntry>>(emptyList())
    val entries: StateFlow<List<DiagnosticLogEntry>> = _entries.asStateFlow()

    fun info(source: String, message: String) = add(DiagnosticLevel.INFO, source, message, null)

    fun warning(source: String, message: String) = add(DiagnosticLevel.WARNING, source, message, null)

    fun error(source: String, message: String, throwable: Throwable? = null) =
        add(DiagnosticLevel.ERROR, source, message, throwable)

    fun clear() {
        _entries.value = emptyList()
    }

    /**
     * The timestamp is taken before update, which retries the copy if another thread changed the
     * list in the meantime, so no concurrent add is lost. Under contention, list order can differ
     * slightly from timeMillis order.
     */
    private fun add(level: DiagnosticLevel, source: String, message: String, throwable: Throwable?) {
        val entry = DiagnosticLogEntry(System.currentTimeMillis(), level, source, message, throwable)
        _entries.update { current -> (current + entry).takeLast(CAPACITY) }
    }

    private companion object {
        /**
         * Example: adding the 501st entry drops the oldest one.
         */
        const val CAPACITY = 500
    }
}
