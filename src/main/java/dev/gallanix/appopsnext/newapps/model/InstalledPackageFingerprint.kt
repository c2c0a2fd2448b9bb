/*
 * Pairs a package name with its first-install time; equality compares both fields.
 */
package dev.gallanix.appopsnext.newapps.model

data class InstalledPackageFingerprint(
    val packageName: String,
    val firstInstallTimeMillis: Long,
)
