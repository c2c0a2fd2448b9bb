package dev.gallanix.appopsnext.presentation.settings

private data class Deletion(val range: SavedHistoryDateRange?, val count: Int, val unreadable: Boolean = false)
