package dev.gallanix.appopsnext.backup

/**
 * The Guard part of an import: the decoded section and how many of its rules
 * the import leaves out.
 */
data class GuardImportPlan(
    val backup: GuardBackup,
    /** Number of backup rules that will not be written. */
    val skipped: Int,
)
