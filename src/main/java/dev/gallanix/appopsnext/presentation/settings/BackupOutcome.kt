/*
 * Final result of a backup export or import, success or failure.
 */
package dev.gallanix.appopsnext.presentation.settings

enum class BackupOutcome {
    EXPORTED,
    EXPORT_FAILED,
    IMPORTED,
    IMPORT_FAILED,
}
