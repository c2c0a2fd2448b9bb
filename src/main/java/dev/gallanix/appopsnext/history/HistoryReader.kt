/*
 * Runs the history dump for one op and maps a backend error, a timeout, a non-zero exit or
 * unparsable output to a HistoryReadException reason. Parsing splits the dump at the discrete
 * table's header: rows after the header become individual events, and lines before it are summed
 * into one aggregated event per interval, uid and package. IntervalRecordSubtraction then reduces
 * those aggregated events against the discrete ones. The merged list is sorted by access time, and
 * an aggregated event's access time is the end of its interval.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.appops.PrivilegedAppOpsGateway
import dev.gallanix.appopsnext.appops.parser.DumpUids
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason
import dev.gallanix.appopsnext.presentation.app_detail.AppOpUsageDetailsFormatter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** Thrown by [HistoryReader.read] with the reason the history could not be read. */
internal class HistoryReadException(val reason: AppOpHistoryFailureReason) : Exception(reason.name)

/**
 * Reads the records of one operation from the privileged service's app-ops history dump: the
 * intervals of its aggregated part (begin and end, then per uid, package, attribution and op the
 * counts by uid state) and the individual records of its discrete part, a '|'-separated table
 * after a header row.
 */
internal class HistoryReader(private val gateway: PrivilegedAppOpsGateway) {
    /**
     * Cancellation is rethrown so coroutine cancellation still propagates; any other exception
     * from the gateway, a missing backend included, becomes BACKEND_UNAVAILABLE.
     */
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
        // Output without a discrete table header counts as a failed command.
        return parse(result.stdout, operationName)
            ?: throw HistoryReadException(AppOpHistoryFailureReason.COMMAND_FAILED)
    }

    /**
     * Newest first; null when the dump holds no discrete table. The table ends at the first blank
     * line. The intervals lose the accesses that the discrete records show, so none counts twice.
     */
    fun parse(dump: String, operationName: String): List<AppOpHistoryEvent>? {
        // Every line is trimmed, so nesting is not visible from indentation and is tracked only
        // through the order of headings.
        val lines = dump.lines().map { it.trim() }
        val header = lines.indexOfFirst { it.startsWith(DiscreteHistoryTable.HEADER_PREFIX) }
        if (header < 0) return null
        val table = DiscreteHistoryTable(lines[header].split('|'))
        // A SimpleDateFormat with no zone set reads the printed times in the device's default time
        // zone.
        val dateFormat = SimpleDateFormat(TIME_PATTERN, Locale.US)
        // Rows for which the table returns no event are dropped.
        val discrete = lines.drop(header + 1)
            .takeWhile { it.isNotEmpty() }
            .mapNotNull { row -> table.event(row, operationName, dateFormat) }
        // Only the lines before the header are searched for intervals.
        val intervals = intervals(lines.take(header), operationName, dateFormat)
            .mapNotNull(IntervalRecordSubtraction(discrete)::remainder)
        return (discrete + intervals).sortedByDescending { it.accessTimeMillis }
    }

    /** One aggregated event per interval, uid, package and op, summed over attributions and uid states. */
    private fun intervals(lines: List<String>, operationName: String, dateFormat: DateFormat): List<AppOpHistoryEvent> {
        val sums = LinkedHashMap<IntervalKey, IntervalSum>()
        // Parser state: the current interval's bounds, then the last uid, package, attribution tag
        // and op heading seen; each outer heading clears the ones below it.
        var begin: Long? = null
        var end: Long? = null
        var uid: Int? = null
        var packageName: String? = null
        var tag: String? = null
        var operation: String? = null
        for (line in lines) {
            val bound = INTERVAL_BOUND.matchEntire(line)
            val owner = OWNER.matchEntire(line)
            val counts = UID_STATE_COUNTS.matchEntire(line)
            when {
                bound != null -> {
                    val time = runCatching { dateFormat.parse(bound.groupValues[2])?.time }.getOrNull()
                    // An unparsable time leaves the bound null, so the counts in that interval are
                    // skipped. uid is cleared so the next interval's counts are not filed under
                    // the previous uid.
                    if (bound.groupValues[1] == "begin") begin = time else end = time
                    uid = null
                }
                owner != null -> {
                    val name = owner.groupValues[2]
                    // A Uid clears the package and a Package clears the tag; an Attribution named
                    // "null" becomes a null tag. An unreadable Uid leaves uid null, so its counts
                    // are skipped.
                    when (owner.groupValues[1]) {
                        "Uid" -> uid = DumpUids.parse(name).also { packageName = null }
                        "Package" -> packageName = name.also { tag = null }
                        else -> tag = name.takeIf { it != NULL_ATTRIBUTION }
                    }
                    // A new owner ends the previous op block, so count lines need a fresh op
                    // heading beneath it.
                    operation = null
                }
                OPERATION.matches(line) -> operation = line.removeSuffix(":")
                // Only counts under the requested op are summed; if any part of the key is still
                // null, the line is skipped.
                counts != null && operation == operationName -> {
                    val key = IntervalKey(begin ?: continue, end ?: continue, uid ?: continue, packageName ?: continue)
                    // Example: "[fg-s] = access=3, reject=1, duration=+2s0ms" gives uid state fg,
                    // flags s, 3 accesses, 1 reject, and a duration read by elapsedMillis; a
                    // missing or unreadable count adds 0.
                    val values = counts.groupValues[3].split(',').associate {
                        it.substringBefore('=').trim() to it.substringAfter('=').trim()
                    }
                    sums.getOrPut(key) { IntervalSum() }.apply {
                        accesses += values["access"]?.toLongOrNull() ?: 0L
                        rejects += values["reject"]?.toLongOrNull() ?: 0L
                        durationMillis += values["duration"]?.let(AppOpUsageDetailsFormatter::elapsedMillis) ?: 0L
                        // Tag, uid state and flags end up in the event only when a single distinct
                        // value occurred; otherwise the tag is null and the other two are empty.
                        tags += tag
                        uidStates += counts.groupValues[1]
                        flags += counts.groupValues[2]
                    }
                }
            }
        }
        // The begin time is kept as intervalStartTimeMillis, a total duration of zero becomes
        // null, and counts above Int.MAX_VALUE are capped.
        return sums.map { (key, sum) ->
            AppOpHistoryEvent(
                uid = key.uid,
                packageName = key.packageName,
                operationName = operationName,
                attributionTag = sum.tags.singleOrNull(),
                accessTimeMillis = key.end,
                durationMillis = sum.durationMillis.takeIf { it > 0L },
                uidState = sum.uidStates.singleOrNull().orEmpty(),
                flags = sum.flags.singleOrNull().orEmpty(),
                accessCount = sum.accesses.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                rejectCount = sum.rejects.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                isAggregated = true,
                intervalStartTimeMillis = key.begin,
            )
        }
    }

    /**
     * Attribution, uid state and flags are left out of the key, so their counts add up in one
     * event.
     */
    private data class IntervalKey(val begin: Long, val end: Long, val uid: Int, val packageName: String)

    private class IntervalSum {
        var accesses = 0L
        var rejects = 0L
        var durationMillis = 0L
        val tags = mutableSetOf<String?>()
        val uidStates = mutableSetOf<String>()
        val flags = mutableSetOf<String>()
    }

    private companion object {
        /**
         * Matches the printed begin and end times; INTERVAL_BOUND ignores the relative time that
         * follows them.
         */
        const val TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"
        const val NULL_ATTRIBUTION = "null"

        /** "begin = 2024-06-10 08:00:00.000  (-1d2h0m0s0ms)" */
        val INTERVAL_BOUND = Regex("""^(begin|end) = (\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}).*$""")

        /** "Uid u0a123:", "Package com.example.app:", "Attribution null:" */
        val OWNER = Regex("""^(Uid|Package|Attribution) (\S+):$""")

        /** "CAMERA:" */
        val OPERATION = Regex("""^[A-Z0-9_]+:$""")

        /** "[fg-s] = access=3, reject=1, duration=+2s0ms" */
        val UID_STATE_COUNTS = Regex("""^\[([^-\]]+)-([^\]]*)] = (.+)$""")
    }
}
