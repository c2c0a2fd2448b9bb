package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.appops.PrivilegedAppOpsGateway
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** Thrown by [HistoryReader.read] with the reason the history could not be read. */
internal class HistoryReadException(val reason: AppOpHistoryFailureReason) : Exception(reason.name)

/**
 * Reads the individual records of one operation from the privileged service's app-ops history
 * dump, whose discrete part is a '|'-separated table after a header row.
 */
internal class HistoryReader(private val gateway: PrivilegedAppOpsGateway) {
    suspend fun read(operationName: String): List<AppOpHistoryEvent> {
        val result =
            try {
                gateway.getHistory("--history --op $operationName --include-discrete 0")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw HistoryReadException(AppOpHistoryFailureReason.BACKEND_UNAVAILABLE)
            }
        if (result.timedOut) throw HistoryReadException(AppOpHistoryFailureReason.TIMED_OUT)
        if (result.exitCode != 0) throw HistoryReadException(AppOpHistoryFailureReason.COMMAND_FAILED)
        return parse(result.stdout, operationName)
            ?: throw HistoryReadException(AppOpHistoryFailureReason.COMMAND_FAILED)
    }

    /** Null when the dump holds no discrete table. The table ends at the first blank line. */
    fun parse(dump: String, operationName: String): List<AppOpHistoryEvent>? {
        val lines = dump.lines().map { it.trim() }
        val header = lines.indexOfFirst { it.startsWith(DiscreteHistoryTable.HEADER_PREFIX) }
        if (header < 0) return null
        val table = DiscreteHistoryTable(lines[header].split('|'))
        val dateFormat = SimpleDateFormat(TIME_PATTERN, Locale.US)
        return lines.drop(header + 1)
            .takeWhile { it.isNotEmpty() }
            .mapNotNull { row -> table.event(row, operationName, dateFormat) }
    }

    private companion object {
        const val TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"
    }
}
