/*
 * Reconciles and processes pending new-app work when the app comes to the foreground.
 */
package dev.gallanix.appopsnext.newapps

internal suspend fun NewAppPolicyCoordinator.processPendingOnForeground() {
    reconcileAndProcess(reason = "app_foreground")
}
