/*
 * Turns each install-finished broadcast into a queued run of NewAppWorker under one fixed unique
 * work name, so repeated broadcasts share one WorkManager chain.
 */
package dev.gallanix.appopsnext.newapps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

/**
 * Receives the install-finished action and enqueues the new-app worker as
 * unique work.
 */
class NewAppInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Ignore any broadcast that isn't the install-finished action.
        if (intent.action != ACTION_INSTALL_FINISHED) return
        // Each run is appended after any pending or running one rather than dropped; a failed or
        // cancelled chain is replaced instead.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(NewAppWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build(),
        )
    }

    companion object {
        const val ACTION_INSTALL_FINISHED = "dev.gallanix.appopsnext.action.INSTALL_FINISHED"
        private const val WORK_NAME = "new_app_install_check"
    }
}
