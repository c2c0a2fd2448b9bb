package dev.gallanix.appopsnext.appops.binder

import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * Lifts the Android hidden-API restrictions for the AppOpsManager,
 * ServiceManager and IAppOpsService internals exactly once and remembers
 * the outcome.
 */
internal object HiddenApiAccess {

    @Volatile
    var exempted: Boolean? = null
        private set

    @Synchronized
    fun ensureExempted(): Boolean {
        // Cached after the first call, failure included, so a failed exemption is never retried.
        exempted?.let { return it }
        // A thrown exception counts as false.
        val ok = runCatching {
            HiddenApiBypass.addHiddenApiExemptions(
                "Landroid/app/AppOpsManager",
                "Landroid/os/ServiceManager",
                "Lcom/android/internal/app/IAppOpsService",
            )
        }.getOrDefault(false)
        exempted = ok
        return ok
    }
}
