/*
 * Groups a package name with its app op entries and the raw output text.
 */
package dev.gallanix.appopsnext.appops.model

data class PackageOpsSnapshot(
    val packageName: String,
    val entries: List<AppOpEntry>,
    val rawOutput: String,
)
