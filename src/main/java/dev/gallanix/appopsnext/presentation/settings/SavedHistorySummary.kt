/*
 * Saved history record count, oldest and newest timestamps, capacity defaulting to 100000, and an
 * optional problem.
 */
package dev.gallanix.appopsnext.presentation.settings

import dev.gallanix.appopsnext.history.HistoryArchiveProblem

data class SavedHistorySummary(
    val recordCount: Int = 0,
    val oldestMillis: Long? = null,
    val newestMillis: Long? = null,
    val capacity: Int = 100000,
    val problem: HistoryArchiveProblem? = null,
)
