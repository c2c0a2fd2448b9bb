/*
 * Outcome of loading one package's app ops: a snapshot on success, otherwise a failure reason.
 */
package dev.gallanix.appopsnext.appops.model

sealed interface PackageOpsLoadResult {
    data class Success(val snapshot: PackageOpsSnapshot) : PackageOpsLoadResult
    data class Failure(val reason: AppOpsReadFailureReason) : PackageOpsLoadResult
}
