/*
 * Install and last update times in epoch milliseconds, where null means unknown.
 */
package dev.gallanix.appopsnext.apps

data class PackageTimes(
    val firstInstallTimeMillis: Long?,
    val lastUpdateTimeMillis: Long?,
)
