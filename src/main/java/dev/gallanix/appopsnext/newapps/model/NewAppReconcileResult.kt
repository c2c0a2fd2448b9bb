/*
 * Carries whether a baseline was initialized and which package fingerprints were detected.
 */
package dev.gallanix.appopsnext.newapps.model

data class NewAppReconcileResult(
    val initializedBaseline: Boolean,
    val detected: List<InstalledPackageFingerprint>,
)
