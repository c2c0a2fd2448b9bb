/*
 * Rows for a log list: either a day header or one access entry.
 */
package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.monitor.MonitorLogEntry
import java.time.LocalDate

internal sealed interface LogRow {
    /**
     * The index keeps keys distinct when two rows share a date or a timestamp.
     */
    val key: String

    data class Day(val date: LocalDate, val index: Int) : LogRow {
        override val key: String
            get() = "day:$index:$date"
    }

    data class Access(val entry: MonitorLogEntry, val index: Int) : LogRow {
        override val key: String
            get() = "access:$index:${entry.timeMillis}"
    }
}
