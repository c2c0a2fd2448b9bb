/*
 * Describes one watcher: its kind, the operation names it watches, the watching uid, and the
 * caller's uid and pid.
 */
package dev.gallanix.appopsnext.appops.parser

data class AccessWatcher(
    val kind: AccessWatchKind,
    val operations: Set<String>,
    val watchingUid: Int,
    val callerUid: Int,
    val callerPid: Int,
)
