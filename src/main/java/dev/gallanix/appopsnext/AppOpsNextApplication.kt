package dev.gallanix.appopsnext

import android.app.Application
import dev.gallanix.appopsnext.diagnostics.DiagnosticLogRepository
import dev.gallanix.appopsnext.guard.GuardNotifier
import dev.gallanix.appopsnext.guard.GuardRepository
import dev.gallanix.appopsnext.settings.UserSettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the app-wide singletons that view models, services, workers and receivers share.
 */
class AppOpsNextApplication : Application() {
    /** Outlives every screen; work started here ends only with the process. */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val diagnosticLogRepository by lazy { DiagnosticLogRepository() }
    val userSettingsRepository by lazy { UserSettingsRepository(this) }
    val guardRepository by lazy { GuardRepository(this) }
    val guardNotifier by lazy { GuardNotifier(this) }

    override fun onCreate() {
        super.onCreate()
    }
}
