/*
 * Schedules a delayed, guarded reconcile on the application scope after a package is added.
 */
package dev.gallanix.appopsnext.newapps

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun NewAppPolicyCoordinator.processPendingOnPackageAdded(packageName: String) {
    applicationScope.launch {
        // Wait briefly before reconciling the newly added package.
        delay(2000L)
        // Tags both the guard and the reconcile with the added package's name.
        runSafely(reason = "package_added:$packageName") {
            reconcileAndProcess(reason = "package_added:$packageName")
        }
    }
}
