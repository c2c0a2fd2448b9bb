package dev.gallanix.appopsnext.appops.model

import dev.gallanix.appopsnext.monitor.AppOpCodes
import java.util.Locale

/**
 * Normalises op names. Accepted spellings: the shell name in any case ("camera", "CAMERA") and
 * the public name ("android:camera").
 */
object AppOpNames {
    private const val PUBLIC_PREFIX = "android:"

    /** The `cmd appops` form (AppOpsManager.opToName), e.g. "CAMERA". */
    fun shellName(name: String): String {
        val trimmed = name.trim()
        if (trimmed.startsWith(PUBLIC_PREFIX)) {
            AppOpCodes.shellNameOfPublic(trimmed)?.let { return it }
        }
        return trimmed.removePrefix(PUBLIC_PREFIX).uppercase(Locale.ROOT)
    }

    /** The form stored in rules, templates and guard keys; the shell form. */
    fun stableName(name: String): String = shellName(name)
}
