/*
 * Parses an op's semicolon-separated key=value usage text and renders its time, rejectTime and
 * duration values, in that order, through caller-supplied resource formatting. elapsedMillis turns
 * each value into milliseconds, span reduces it to at most two units, and the separator resource
 * joins the pieces.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.R

/**
 * Turns an op's usage text ("time=+1h2m ago; rejectTime=+5s ago; duration=+3s") into a localized
 * line through [format]'s formatter.
 */
object AppOpUsageDetailsFormatter {
    /**
     * ms comes before m in the alternation, so 5ms reads as milliseconds rather than 5 minutes
     * followed by a stray s.
     */
    private val ELAPSED_PART = Regex("(\\d+)(ms|d|h|m|s)")
    private val UNIT_MILLIS = mapOf("d" to DAY, "h" to HOUR, "m" to MINUTE, "s" to SECOND, "ms" to 1L)

    /** Null when the text names no known usage. */
    fun format(details: String?, formatter: (Int, List<Any>) -> String): String? {
        if (details.isNullOrBlank()) return null
        // Parts without '=' or with an unreadable span are dropped; a repeated key keeps its last
        // value.
        val values = details.split(';').mapNotNull { part ->
            val key = part.substringBefore('=', "").trim()
            val millis = elapsedMillis(part.substringAfter('=', ""))
            if (key.isEmpty() || millis == null) null else key to millis
        }.toMap()
        val parts = buildList {
            // Under a minute gets a fixed text; otherwise the span is shown down to minutes, so
            // time=+1h2m gives one hour and two minutes.
            values["time"]?.let { millis ->
                add(
                    if (millis < MINUTE) formatter(R.string.app_op_usage_less_than_minute, emptyList())
                    else formatter(R.string.app_op_usage_ago, listOf(span(millis, MINUTE, formatter)))
                )
            }
            values["rejectTime"]?.let { millis ->
                add(
                    if (millis < MINUTE) formatter(R.string.app_op_usage_rejected_less_than_minute, emptyList())
                    else formatter(R.string.app_op_usage_rejected_ago, listOf(span(millis, MINUTE, formatter)))
                )
            }
            // Durations go down to seconds and have their own text below one second.
            values["duration"]?.let { millis ->
                add(
                    if (millis < SECOND) formatter(R.string.app_op_usage_duration_less_than_second, emptyList())
                    else formatter(R.string.app_op_usage_duration, listOf(span(millis, SECOND, formatter)))
                )
            }
        }
        if (parts.isEmpty()) return null
        return parts.joinToString(formatter(R.string.app_op_usage_separator, emptyList()))
    }

    /** "+1d2h3m4s5ms" (the " ago" suffix allowed) in milliseconds; null when it is no span. */
    internal fun elapsedMillis(text: String): Long? {
        val value = text.trim().removeSuffix("ago").trim().removePrefix("+")
        // Any leftover character rejects the whole value: 1h 2m keeps a space after the unit
        // matches are removed, so it gives null.
        if (value.isEmpty() || ELAPSED_PART.replace(value, "").isNotEmpty()) return null
        // Example: 1h2m is 3,600,000 + 120,000 = 3,720,000 ms.
        return ELAPSED_PART.findAll(value).sumOf { it.groupValues[1].toLong() * UNIT_MILLIS.getValue(it.groupValues[2]) }
    }

    /** The two largest non-zero units down to [smallest], e.g. 1 d 2 h or 3 min 4 s. */
    private fun span(millis: Long, smallest: Long, formatter: (Int, List<Any>) -> String): String {
        val units = listOf(
            DAY to R.string.app_op_usage_days,
            HOUR to R.string.app_op_usage_hours,
            MINUTE to R.string.app_op_usage_minutes,
            SECOND to R.string.app_op_usage_seconds,
        ).filter { it.first >= smallest }
        var remaining = millis
        // Example: 93,784,000 ms down to minutes is 1 d, 2 h and 3 min, and take(2) keeps 1 d 2 h.
        // Zero counts are skipped before that, so 1 d 0 h 5 min shows 1 d 5 min.
        val shown = units.mapNotNull { (size, res) ->
            val count = remaining / size
            remaining %= size
            if (count > 0) formatter(res, listOf(count.toInt())) else null
        }
        return shown.take(2).joinToString(" ")
    }

    private const val SECOND = 1_000L
    private const val MINUTE = 60_000L
    private const val HOUR = 3_600_000L
    private const val DAY = 86_400_000L
}
