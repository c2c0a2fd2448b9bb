package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent

/** The events the system reported for one operation at fetchedAtMillis. */
internal data class HistorySnapshot(
    val events: List<ResolvedHistoryEvent>,
    val fetchedAtMillis: Long,
)
