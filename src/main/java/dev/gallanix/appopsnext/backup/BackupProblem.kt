package dev.gallanix.appopsnext.backup

/** Why a file cannot be imported. */
enum class BackupProblem {
    /** Not an App Ops backup at all (a CSV, a random file). */
    FOREIGN,

    /** Produced by a newer build than this one (format above the known one). */
    NEWER_FORMAT,

    /** Claims to be ours but won't parse intact. */
    CORRUPT,

    /** A valid backup that restores nothing. */
    NOTHING_TO_IMPORT,
}
