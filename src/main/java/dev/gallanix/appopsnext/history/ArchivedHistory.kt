package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent

/**
 * The saved individual records of one operation, and the spans (inclusive millis) in which the
 * archive holds every individual access the system reported.
 */
data class ArchivedHistory(
    val events: List<ResolvedHistoryEvent>,
    val coverage: List<LongRange>,
)
