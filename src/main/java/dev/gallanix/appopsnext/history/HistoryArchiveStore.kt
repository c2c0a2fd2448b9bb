package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent

internal fun ResolvedHistoryEvent.archiveKey(): ArchiveKey =
    ArchiveKey(
        uid = event.uid,
        packageName = event.packageName,
        operationName = event.operationName,
        attributionTag = event.attributionTag,
        accessTimeMillis = event.accessTimeMillis,
        uidState = event.uidState,
        flags = event.flags,
    )

/**
 * Treats the map as counted copies: takes one copy of key and removes the entry at one, so no zero
 * counts remain. Returns false when key is absent.
 */
internal fun MutableMap<ArchiveKey, Int>.takeCopy(key: ArchiveKey): Boolean {
    val availableCopies = this[key] ?: return false
    if (availableCopies == 1) remove(key) else put(key, availableCopies - 1)
    return true
}
