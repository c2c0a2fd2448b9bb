/*
 * Distinguishes the three kinds of access watcher: active, started and noted.
 */
package dev.gallanix.appopsnext.appops.parser

enum class AccessWatchKind {
    ACTIVE,
    STARTED,
    NOTED,
}
