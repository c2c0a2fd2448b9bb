package dev.gallanix.appopsnext.monitor

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What the monitor service is doing, as the screens see it, and the access log it keeps, newest
 * first, in [logFile] (one tab-separated line an entry).
 */
class AppOpsMonitorController(private val logFile: File) {
    enum class Status {
        STOPPED,
        STARTING,

        /** The system's watcher list shows the monitor's registrations. */
        CONFIRMED,

        /** The registrations could not be confirmed, so the monitor stopped. */
        UNCONFIRMED,

        /** Running although the registrations could not be confirmed, as the user asked. */
        UNCONFIRMED_RUNNING,
        FAILED,
    }

    /** [partial] is set when some watched ops have no code on this device. */
    data class State(val status: Status = Status.STOPPED, val partial: Boolean = false)

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val mutableEntries = MutableStateFlow(load())
    val entries: StateFlow<List<MonitorLogEntry>> = mutableEntries.asStateFlow()

    fun isRunning(): Boolean = state.value.status in RUNNING

    internal fun publish(state: State) {
        mutableState.value = state
    }

    @Synchronized
    fun append(entry: MonitorLogEntry) {
        mutableEntries.value = (listOf(entry) + mutableEntries.value).take(MAX_ENTRIES)
        logFile.writeText(mutableEntries.value.joinToString("") { encode(it) + "\n" })
    }

    @Synchronized
    fun clearLog() {
        mutableEntries.value = emptyList()
        logFile.delete()
    }

    private fun load(): List<MonitorLogEntry> =
        runCatching { logFile.readLines() }.getOrDefault(emptyList()).mapNotNull(::decode)

    private fun encode(entry: MonitorLogEntry) = listOf(
        ENTRY_V1,
        entry.timeMillis,
        entry.packageName,
        entry.operationName,
        entry.allowed,
        entry.uid,
        entry.kind.name,
    ).joinToString("\t")

    private fun decode(line: String): MonitorLogEntry? {
        val parts = line.split("\t")
        if (parts.size != 7 || parts[0] != ENTRY_V1) return null
        return MonitorLogEntry(
            timeMillis = parts[1].toLongOrNull() ?: return null,
            packageName = parts[2],
            operationName = parts[3],
            allowed = parts[4].toBooleanStrictOrNull() ?: return null,
            uid = parts[5].toIntOrNull() ?: return null,
            kind = AppOpAccessKind.entries.firstOrNull { it.name == parts[6] } ?: return null,
        )
    }

    private companion object {
        const val ENTRY_V1 = "L1"
        const val MAX_ENTRIES = 1000
        val RUNNING = setOf(Status.STARTING, Status.CONFIRMED, Status.UNCONFIRMED_RUNNING)
    }
}
