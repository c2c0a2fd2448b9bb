/*
 * Immutable screen state, where the load result replaces the whole object.
 */
package dev.gallanix.appopsnext.presentation.experimental

data class WatchersUiState(
    val loading: Boolean = false,
    val unavailable: Boolean = false,
    val incomplete: Boolean = false,
    val capturedAtMillis: Long? = null,
    val owners: List<WatcherOwner> = emptyList(),
)
