/*
 * A WorkManager job that asks the guard controller for a "periodic" check and returns success once
 * that call returns, so WorkManager has nothing to retry.
 */
package dev.gallanix.appopsnext.guard

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.gallanix.appopsnext.AppOpsNextApplication

/** The hourly check of the periodic guard mode. */
class GuardWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as AppOpsNextApplication).guardController.runCheckIfEnabled("periodic")
        return Result.success()
    }
}
