package dev.gallanix.appopsnext.backup

/**
 * One named, versioned section of a backup file and its content lines.
 */
data class BackupSection(
    val name: String,
    val version: Int,
    val lines: List<String>,
)
