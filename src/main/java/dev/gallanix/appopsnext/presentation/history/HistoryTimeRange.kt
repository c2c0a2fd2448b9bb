/*
 * Time range choices with their day spans; ALL has no span and is offered only when individual
 * records are saved.
 */
package dev.gallanix.appopsnext.presentation.history

internal enum class HistoryTimeRange(val days: Int?) {
    TODAY(1),
    WEEK(7),
    MONTH(30),
    ALL(null),
    ;

    companion object {
        fun available(savingIndividualRecords: Boolean): List<HistoryTimeRange> =
            if (savingIndividualRecords) entries else entries - ALL
    }
}
