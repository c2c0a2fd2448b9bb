/*
 * The kinds of outcome that a GuardEvent records.
 */
package dev.gallanix.appopsnext.guard

enum class GuardEventKind { DRIFT, RESTORED, RESTORE_FAILED, RESTORE_LIMIT }
