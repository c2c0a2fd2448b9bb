package dev.gallanix.appopsnext.appops.command

/**
 * An app-op mode, declared in AppOpsManager's MODE_* order. [shellValue] is the word `cmd appops`
 * prints and accepts.
 */
enum class AppOpMode(val shellValue: String) {
    ALLOW("allow"),
    IGNORE("ignore"),
    DENY("deny"),
    DEFAULT("default"),
    FOREGROUND("foreground");

    companion object {
        /** Null for a word that is no known mode. */
        fun fromShellValue(value: String): AppOpMode? {
            val word = value.trim()
            return entries.firstOrNull { it.shellValue.equals(word, ignoreCase = true) }
        }
    }
}
