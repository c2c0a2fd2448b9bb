/*
 * Holds history split into individual and interval events; empty only when both lists are empty.
 */
package dev.gallanix.appopsnext.presentation.history

internal data class HistoryTimeline(
    val individual: List<ResolvedHistoryEvent>,
    val intervals: List<ResolvedHistoryEvent>,
) {
    val isEmpty: Boolean get() = individual.isEmpty() && intervals.isEmpty()
}
