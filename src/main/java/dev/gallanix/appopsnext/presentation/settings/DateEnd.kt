/*
 * Tells which end of a date range, start or end, is meant.
 */
package dev.gallanix.appopsnext.presentation.settings

internal enum class DateEnd {
    START,
    END,
}
