package dev.gallanix.appopsnext.appops.binder

import android.os.Build

/**
 * Transaction codes for the `appops` system service.
 *
 * The codes are read from the platform's own `IAppOpsService.Stub.TRANSACTION_*` constants via
 * reflection; when one cannot be read, the position table for the running SDK takes over.
 */
internal object AppOpsTransactions {
    const val INTERFACE = "com.android.internal.app.IAppOpsService"

    private val API_36_POSITIONS = mapOf(
        "startWatchingMode" to 5,
        "stopWatchingMode" to 6,
        "getPackagesForOps" to 18,
        "getOpsForPackage" to 19,
        "getUidOps" to 29,
        "startWatchingActive" to 37,
        "stopWatchingActive" to 38,
        "startWatchingStarted" to 41,
        "stopWatchingStarted" to 42,
        "startWatchingNoted" to 43,
        "stopWatchingNoted" to 44,
    )

    // From SDK 37 on, codes of the SDK 36 layout within 12..54 shift up by one.
    private const val API_37 = 37
    private val SHIFTED_IN_API_37 = 12..54

    fun getOpsForPackage(): Code = resolve("getOpsForPackage")
    fun getUidOps(): Code = resolve("getUidOps")
    fun getPackagesForOps(): Code = resolve("getPackagesForOps")

    fun startWatchingMode(): Code = resolve("startWatchingMode")
    fun stopWatchingMode(): Code = resolve("stopWatchingMode")

    fun startWatchingActive(): Code = resolve("startWatchingActive")
    fun stopWatchingActive(): Code = resolve("stopWatchingActive")

    fun startWatchingStarted(): Code = resolve("startWatchingStarted")
    fun stopWatchingStarted(): Code = resolve("stopWatchingStarted")

    fun startWatchingNoted(): Code = resolve("startWatchingNoted")
    fun stopWatchingNoted(): Code = resolve("stopWatchingNoted")

    /** The position-table code of [methodName] for the given [sdkInt]. */
    fun fallbackCode(methodName: String, sdkInt: Int): Int {
        // A name missing from the table throws, but only after the platform lookup has already
        // failed.
        val base = API_36_POSITIONS[methodName] ?: error("Unknown method $methodName")
        // Example: getUidOps is 29 on SDK 36 and 30 from SDK 37 on; startWatchingMode stays 5, and
        // stopWatchingNoted becomes 45.
        return if (sdkInt >= API_37 && base in SHIFTED_IN_API_37) base + 1 else base
    }

    /**
     * fromPlatform is false when value came from the position table rather than the platform
     * constant.
     */
    data class Code(val value: Int, val fromPlatform: Boolean)

    private fun resolve(methodName: String): Code {
        /**
         * The exemption comes first because the Stub class is hidden API.
         */
        HiddenApiAccess.ensureExempted()
        val fromPlatform = runCatching {
            val field = Class.forName("$INTERFACE\$Stub").getDeclaredField("TRANSACTION_$methodName")
            field.isAccessible = true
            field.getInt(null)
        }.getOrNull()?.takeIf { it > 0 }
        if (fromPlatform != null) return Code(fromPlatform, fromPlatform = true)
        return Code(fallbackCode(methodName, Build.VERSION.SDK_INT), fromPlatform = false)
    }
}
