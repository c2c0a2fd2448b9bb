package dev.gallanix.appopsnext.backup

/**
 * What an import of [backup] would do, computed before anything is written.
 */
data class BackupPreview(
    val backup: AppBackup,
    /** Non-null when the backup carries templates — the merge this import would run. */
    val templates: TemplateMergeResult?,
    /** Non-null when the backup carries monitor history. */
    val monitorAppCount: Int?,
    val monitorPointCount: Int?,
    /** Non-null when the backup carries guard rules. */
    val guard: GuardImportPlan?,
)
