/*
 * Immutable record of one watcher entry; operation and package sets default to empty when not
 * given.
 */
package dev.gallanix.appopsnext.appops.parser

data class ModeWatcher(
    val callbackId: String,
    val watchingUid: Int,
    val callerUid: Int,
    val callerPid: Int,
    val reportedOperation: String,
    val operations: Set<String> = emptySet(),
    val packages: Set<String> = emptySet(),
)
