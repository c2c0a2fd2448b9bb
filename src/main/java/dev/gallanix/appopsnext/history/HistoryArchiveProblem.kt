/*
 * Problems the history archive reports in its summary: an unreadable file or a failed write.
 */
package dev.gallanix.appopsnext.history

enum class HistoryArchiveProblem {
    UNREADABLE,
    WRITE_FAILED,
}
