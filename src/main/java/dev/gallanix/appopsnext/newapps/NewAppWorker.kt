/*
 * Background job that casts the application context to the app's application class and runs its
 * new-app policy coordinator's periodic check, then reports success.
 */
package dev.gallanix.appopsnext.newapps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.gallanix.appopsnext.AppOpsNextApplication

/**
 * Runs the periodic new-app policy check.
 */
class NewAppWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val app = applicationContext as AppOpsNextApplication
        app.newAppPolicyCoordinator.runPeriodicCheck()
        return Result.success()
    }
}
