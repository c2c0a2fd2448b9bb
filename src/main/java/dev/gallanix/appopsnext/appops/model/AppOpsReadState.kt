/*
 * The state of a package-ops read; Success keeps only the package name and the number of entries,
 * not the entries themselves.
 */
package dev.gallanix.appopsnext.appops.model

/** Outcome of the latest package-ops read. */
sealed interface AppOpsReadState {
    data object Idle : AppOpsReadState
    data object Reading : AppOpsReadState
    data class Success(val packageName: String, val entryCount: Int) : AppOpsReadState
    data class Failure(val reason: AppOpsReadFailureReason) : AppOpsReadState
}
