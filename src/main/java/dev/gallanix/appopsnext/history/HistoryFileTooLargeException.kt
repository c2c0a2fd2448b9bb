/*
 * IOException thrown when a history file exceeds the allowed size.
 */
package dev.gallanix.appopsnext.history

import java.io.IOException

internal class HistoryFileTooLargeException : IOException("History file is too large")
