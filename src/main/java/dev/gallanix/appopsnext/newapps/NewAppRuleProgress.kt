package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult
import dev.gallanix.appopsnext.newapps.model.InstalledPackageFingerprint

/** The outcome of one policy rule applied to one installation of a package. */
data class NewAppRuleProgress(
    val installation: InstalledPackageFingerprint,
    val item: BatchOperationItemResult,
)
