/*
 * Keeps the ordered list of selected history permissions in line with a requested set or a
 * requested order, matching entries by shellOperationName.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.history.model.HistoryPermission

internal object HistoryPermissionOrdering {
    /**
     * Keeps current entries that are still requested in their existing order, then appends newly
     * requested available ones in request order, each once: current A, B with requested C, A gives
     * A, C.
     */
    fun mergeSelection(
        current: List<HistoryPermission>,
        requestedOperationNames: List<String>,
        available: List<HistoryPermission>,
    ): List<HistoryPermission> {
        val requested = requestedOperationNames.toSet()
        val kept = current.filter { it.shellOperationName in requested }
        val seen = kept.map { it.shellOperationName }.toMutableSet()
        val availableByName = available.associateBy { it.shellOperationName }
        return kept +
            requestedOperationNames.mapNotNull { operationName ->
                availableByName[operationName]?.takeIf { seen.add(operationName) }
            }
    }

    fun reorder(
        current: List<HistoryPermission>,
        orderedOperationNames: List<String>,
    ): List<HistoryPermission>? {
        val currentByName = current.associateBy { it.shellOperationName }
        // Returns null unless the given names are exactly the current ones, so a reorder with
        // missing or unknown names is refused.
        if (orderedOperationNames.toSet() != currentByName.keys) return null
        return orderedOperationNames.mapNotNull(currentByName::get)
    }
}
