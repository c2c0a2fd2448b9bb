/*
 * Attaches a display label and uid to an installed-package fingerprint.
 */
package dev.gallanix.appopsnext.newapps.model

data class InstalledPackageRecord(
    val fingerprint: InstalledPackageFingerprint,
    val label: String,
    val uid: Int,
)
