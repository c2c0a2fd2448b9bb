/*
 * Persists exact app-op history records and their covered time spans in a tab-separated text file,
 * mirrored in memory after the first load. Every public method is synchronized, and each one
 * except count loads lazily. record and ranged delete change the in-memory lists, then save
 * rewrites the whole file through a temporary file, and publish rebuilds the summary flow after
 * each load, save and full delete. Records are matched by ArchiveKey, so repeated fetches of the
 * same events are not stored twice.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import dev.gallanix.appopsnext.presentation.history.HistoryEventResolver
import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent
import dev.gallanix.appopsnext.presentation.settings.SavedHistorySummary
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Identity used to spot records already saved; duration and access count are left out, so records
 * differing only in those match.
 */
internal fun ResolvedHistoryEvent.archiveKey(): ArchiveKey =
    ArchiveKey(
        uid = event.uid,
        packageName = event.packageName,
        operationName = event.operationName,
        attributionTag = event.attributionTag,
        accessTimeMillis = event.accessTimeMillis,
        uidState = event.uidState,
        flags = event.flags,
    )

/**
 * Consumes one saved copy of key: a count of 2 drops to 1, a count of 1 removes the entry, and a
 * missing key returns false so the caller keeps the event.
 */
internal fun MutableMap<ArchiveKey, Int>.takeCopy(key: ArchiveKey): Boolean {
    val availableCopies = this[key] ?: return false
    if (availableCopies == 1) remove(key) else put(key, availableCopies - 1)
    return true
}

/**
 * The saved individual records of every operation and the spans each one covers, kept in one text
 * file and, once loaded, in memory. At most capacity records are kept; the oldest go first. An
 * unreadable file is never overwritten until it is deleted.
 */
internal class HistoryArchiveStore(
    private val file: File,
    private val capacity: Int = SavedHistorySummary().capacity,
    private val maxFileBytes: Long = MAX_FILE_BYTES,
) {
    /**
     * Set before reading so a failed read is not retried; an UNREADABLE problem then stays
     * published until a full delete.
     */
    private var loaded = false
    private val records = mutableListOf<AppOpHistoryEvent>()
    /**
     * Covered spans per operation name, sorted and merged by record; spans read from the file are
     * taken as written.
     */
    private val coverage = mutableMapOf<String, List<LongRange>>()
    private val summaryState = MutableStateFlow(SavedHistorySummary(capacity = capacity))

    /** Changes after every load, record and deletion. */
    val summary: StateFlow<SavedHistorySummary> = summaryState.asStateFlow()

    @Synchronized
    fun load() {
        if (loaded) return
        loaded = true
        val problem =
            try {
                // A missing file is an empty archive; an oversized file throws
                // HistoryFileTooLargeException, which is an IOException and lands in the catch.
                if (file.exists()) readFile()
                null
            } catch (error: IOException) {
                // Records and spans read before the bad line are discarded, so nothing half-loaded
                // is kept or later saved.
                records.clear()
                coverage.clear()
                HistoryArchiveProblem.UNREADABLE
            }
        publish(problem)
    }

    @Synchronized
    fun archived(installedApps: List<InstalledApp>): Map<String, ArchivedHistory> {
        load()
        // Operations with spans but no surviving records still appear, with an empty event list.
        return (records.map { it.operationName } + coverage.keys).toSet().associateWith { operation ->
            ArchivedHistory(
                events = HistoryEventResolver.resolve(records.filter { it.operationName == operation }, installedApps, false),
                coverage = coverage[operation].orEmpty(),
            )
        }
    }

    /**
     * Adds the individual records the archive lacks (counting copies per key) and marks the span from
     * the oldest of them to the fetch time as covered.
     */
    @Synchronized
    fun record(operationName: String, events: List<ResolvedHistoryEvent>, fetchedAtMillis: Long) {
        load()
        // Saving now would overwrite the unreadable file, so new records are not taken in.
        if (summaryState.value.problem == HistoryArchiveProblem.UNREADABLE) return
        // Aggregated events are left out; only exact ones are archived or extend coverage.
        val exact = events.filterNot { it.event.isAggregated }
        if (exact.isEmpty()) return
        val saved = mutableMapOf<ArchiveKey, Int>()
        // Counts how many copies of each key the archive already holds for this operation, so two
        // equal incoming events against one saved copy add exactly one.
        records.filter { it.operationName == operationName }.forEach { saved.merge(it.key(), 1, Int::plus) }
        records += exact.filterNot { saved.takeCopy(it.archiveKey()) }.map { it.event }
        // The covered span runs from the oldest incoming exact event to the fetch time, e.g.
        // events at 100 and 250 fetched at 400 give 100..400.
        val span = exact.minOf { it.event.accessTimeMillis }..fetchedAtMillis
        coverage[operationName] = mergeRanges(coverage[operationName].orEmpty() + listOf(span))
        if (records.size > capacity) {
            records.sortBy { it.accessTimeMillis }
            val dropped = records.subList(0, records.size - capacity)
            // Coverage is clipped to start just after the newest dropped record: capacity 3 with
            // times 10, 20, 30, 40, 50 drops 10 and 20, so a span 5..60 becomes 21..60.
            val keptFrom = dropped.last().accessTimeMillis + 1
            dropped.clear()
            coverage.replaceAll { _, ranges -> ranges.mapNotNull { clip(it, keptFrom, Long.MAX_VALUE) } }
        }
        save()
    }

    /** Records in [fromMillis, toMillis); every record when range is null. */
    @Synchronized
    fun count(range: Pair<Long, Long>?): Int =
        if (range == null) records.size else records.count { it.accessTimeMillis >= range.first && it.accessTimeMillis < range.second }

    /** Deletes the records in [fromMillis, toMillis), or the whole archive file when range is null. */
    @Synchronized
    fun delete(range: Pair<Long, Long>?) {
        load()
        if (range == null) {
            records.clear()
            coverage.clear()
            // A failed delete of a file that still exists is reported; otherwise publish(null)
            // also clears an earlier UNREADABLE state.
            if (!file.delete() && file.exists()) return publish(HistoryArchiveProblem.WRITE_FAILED)
            return publish(null)
        }
        if (summaryState.value.problem == HistoryArchiveProblem.UNREADABLE) return
        records.removeAll { it.accessTimeMillis >= range.first && it.accessTimeMillis < range.second }
        // Removes the deleted window from each span, splitting it where needed: 0..100 minus [40,
        // 60) leaves 0..39 and 60..100.
        coverage.replaceAll { _, ranges ->
            ranges.flatMap { listOfNotNull(clip(it, Long.MIN_VALUE, range.first - 1), clip(it, range.second, Long.MAX_VALUE)) }
        }
        save()
    }

    /**
     * Writes the full archive to a .tmp sibling and renames it over the file, so a write that
     * fails leaves the previous file untouched; success publishes no problem, clearing an earlier
     * WRITE_FAILED.
     */
    private fun save() {
        val problem =
            try {
                val temporary = File(file.path + ".tmp")
                temporary.bufferedWriter().use { writer ->
                    coverage.forEach { (operation, ranges) ->
                        ranges.forEach { writer.appendLine(listOf(COVERAGE, operation, it.first, it.last).joinToString(SEPARATOR)) }
                    }
                    records.forEach { event ->
                        writer.appendLine(
                            listOf(
                                RECORD, event.operationName, event.uid, event.packageName, event.attributionTag ?: NULL_VALUE,
                                event.accessTimeMillis, event.durationMillis ?: NULL_VALUE, event.uidState, event.flags, event.accessCount,
                            ).joinToString(SEPARATOR),
                        )
                    }
                }
                if (!temporary.renameTo(file)) throw IOException("Cannot replace ${file.name}")
                null
            } catch (error: IOException) {
                HistoryArchiveProblem.WRITE_FAILED
            }
        publish(problem)
    }

    /**
     * Any line that is not a four-cell C line or a ten-cell E line, or that has a bad number in a
     * required field, throws IOException and makes the whole file unreadable; a bad duration just
     * becomes null.
     */
    private fun readFile() {
        if (file.length() > maxFileBytes) throw HistoryFileTooLargeException()
        file.forEachLine { line ->
            val cells = line.split(SEPARATOR)
            when {
                cells[0] == COVERAGE && cells.size == 4 -> {
                    val range = (cells[2].toLongOrNull() ?: throw IOException("Bad span"))..(cells[3].toLongOrNull() ?: throw IOException("Bad span"))
                    // Spans are appended as read, without merging.
                    coverage[cells[1]] = coverage[cells[1]].orEmpty() + listOf(range)
                }
                cells[0] == RECORD && cells.size == 10 -> records += AppOpHistoryEvent(
                    uid = cells[2].toIntOrNull() ?: throw IOException("Bad uid"),
                    packageName = cells[3],
                    operationName = cells[1],
                    attributionTag = cells[4].takeIf { it != NULL_VALUE },
                    accessTimeMillis = cells[5].toLongOrNull() ?: throw IOException("Bad time"),
                    durationMillis = cells[6].takeIf { it != NULL_VALUE }?.toLongOrNull(),
                    uidState = cells[7],
                    flags = cells[8],
                    accessCount = cells[9].toIntOrNull() ?: throw IOException("Bad count"),
                )
                else -> throw IOException("Bad line")
            }
        }
    }

    private fun publish(problem: HistoryArchiveProblem?) {
        // The record count and the oldest and newest times are recomputed from the in-memory
        // records each time.
        summaryState.value = SavedHistorySummary(
            recordCount = records.size,
            oldestMillis = records.minOfOrNull { it.accessTimeMillis },
            newestMillis = records.maxOfOrNull { it.accessTimeMillis },
            capacity = capacity,
            problem = problem,
        )
    }

    private fun AppOpHistoryEvent.key(): ArchiveKey =
        ArchiveKey(uid, packageName, operationName, attributionTag, accessTimeMillis, uidState, flags)

    /**
     * Returns the part of range inside from..to, or null when they do not overlap.
     */
    private fun clip(range: LongRange, from: Long, to: Long): LongRange? =
        (maxOf(range.first, from)..minOf(range.last, to)).takeUnless { it.isEmpty() }

    private fun mergeRanges(ranges: List<LongRange>): List<LongRange> =
        ranges.sortedBy { it.first }.fold(mutableListOf()) { merged, range ->
            val last = merged.lastOrNull()
            // Touching or overlapping spans join: 1..5 then 6..9 gives 1..9, while 1..5 then 7..9
            // stay apart.
            if (last != null && range.first <= last.last + 1) {
                merged[merged.lastIndex] = last.first..maxOf(last.last, range.last)
            } else {
                merged += range
            }
            merged
        }

    private companion object {
        /**
         * Files above 32 MiB are refused by readFile.
         */
        const val MAX_FILE_BYTES = 32L * 1024 * 1024
        const val SEPARATOR = "\t"
        const val COVERAGE = "C"
        const val RECORD = "E"
        const val NULL_VALUE = "null"
    }
}
