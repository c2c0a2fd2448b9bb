package dev.gallanix.appopsnext.appops.binder

import android.app.AppOpsManager

/**
 * Reads the device's real op table from AppOpsManager, so raw ops the
 * static table doesn't know are still surfaced. Reflection-only, so the
 * build links against no hidden methods.
 */
internal object PlatformOpNames {

    /**
     * The device's ops as [DeviceOp]s, or `null` when the platform can't
     * be read or reports no ops.
     */
    fun read(): List<DeviceOp>? = runCatching {
        // The result is unused; any later reflection failure is caught and makes read() return
        // null.
        HiddenApiAccess.ensureExempted()
        val appOps = AppOpsManager::class.java
        // These are static methods, so the receiver is null.
        val numOps = appOps.getMethod("getNumOps").invoke(null) as Int
        val opToName = appOps.getMethod("opToName", Int::class.javaPrimitiveType)
        val opToPublicName = appOps.getMethod("opToPublicName", Int::class.javaPrimitiveType)
        (0 until numOps).mapNotNull { code ->
            runCatching {
                val shell = opToName.invoke(null, code) as String
                val public = opToPublicName.invoke(null, code) as String
                // A blank name or a failing lookup drops only that code, not the whole table.
                if (shell.isBlank() || public.isBlank()) null
                else DeviceOp(code, shell, public)
            }.getOrNull()
        }
    }.getOrNull()?.takeIf { it.isNotEmpty() }
}
