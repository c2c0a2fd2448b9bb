/*
 * Turns one pipe-separated row of a discrete app-op history dump into an AppOpHistoryEvent. Each
 * field is found by its position among the header columns passed at construction. Column indexes
 * are resolved once when the table is built. event then splits a row, returns null on any shape or
 * value mismatch, and builds the event from the cells it finds.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import java.text.DateFormat

internal class DiscreteHistoryTable(private val columns: List<String>) {
    /**
     * Each index is null when the header lacks that column, and cell then yields null for it.
     */
    private val uid = column("UID")
    private val packageName = column("PACKAGE_NAME")
    private val operation = column(OP_NAME)
    private val attribution = column("ATTRIBUTION_TAG")
    private val accessTime = column("ACCESS_TIME")
    private val accessCount = column("ACCESS_COUNTS")
    private val duration = column("DURATION")
    private val uidState = column("UID_STATE")
    private val flags = column("OP_FLAGS")

    fun event(
        row: String,
        operationName: String,
        dateFormat: DateFormat,
    ): AppOpHistoryEvent? {
        val values = row.split('|')
        // A row whose cell count differs from the header cannot be mapped to columns, so it is
        // skipped.
        if (values.size != columns.size) return null

        val rowOperation = values.cell(operation)
        // Rows of other operations are dropped; a header without OP_NAME gives null here and so
        // drops every row.
        if (rowOperation != operationName) return null

        val durationMillis = values.cell(duration)?.toLongOrNull()?.takeIf { it > 0L }
        val accessCountValue = values.cell(accessCount)?.toLongOrNull() ?: 0L
        // A row is kept if it has a positive duration or a positive count: duration 0 with count 3
        // is kept without a duration, and duration 1500 with count 0 is kept too.
        if (durationMillis == null && accessCountValue <= 0L) return null

        val uidValue = values.cell(uid)?.toIntOrNull() ?: return null
        val packageValue =
            values.cell(packageName)?.takeIf { it.isNotBlank() }
                ?: return null
        val timeMillis =
            runCatching<Long?> {
                    values.cell(accessTime)?.let(dateFormat::parse)?.time
                }
                .getOrNull() ?: return null

        return AppOpHistoryEvent(
            uid = uidValue,
            packageName = packageValue,
            operationName = operationName,
            attributionTag = values.cell(attribution)?.takeIf { it != NULL_ATTRIBUTION },
            accessTimeMillis = timeMillis,
            durationMillis = durationMillis,
            uidState = values.cell(uidState).orEmpty(),
            flags = values.cell(flags).orEmpty(),
            // A row kept for its duration alone still records one access.
            accessCount = accessCountValue.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
        )
    }

    private fun List<String>.cell(index: Int?): String? = index?.let { this[it] }

    private fun column(name: String): Int? = columns.indexOf(name).takeIf { it >= 0 }

    companion object {
        const val HEADER_PREFIX = "UID|PACKAGE_NAME|"
        const val OP_NAME = "OP_NAME"
        private const val NULL_ATTRIBUTION = "null"
    }
}
