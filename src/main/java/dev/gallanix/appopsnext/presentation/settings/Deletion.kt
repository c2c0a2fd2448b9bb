/*
 * Pairs an optional date range with a count and an unreadable flag.
 */
package dev.gallanix.appopsnext.presentation.settings

internal data class Deletion(val range: SavedHistoryDateRange?, val count: Int, val unreadable: Boolean = false)
