/*
 * Reads the installed apps once and hands back the same list until a call passes forceRefresh. The
 * mutex serialises callers, so concurrent first loads perform one read and the others get the
 * cached list. The read itself runs on the IO dispatcher.
 */
package dev.gallanix.appopsnext.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import dev.gallanix.appopsnext.appops.UserUids
import dev.gallanix.appopsnext.apps.model.InstalledApp
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The current user's installed apps, read through PackageManager (no privilege needed) and
 * sorted by label. The list is kept until a forced refresh.
 */
class InstalledAppsRepository(private val context: Context) {
    private val mutex = Mutex()

    /**
     * Written only while the mutex is held.
     */
    @Volatile
    private var cached: List<InstalledApp>? = null

    suspend fun loadInstalledApps(forceRefresh: Boolean = false): List<InstalledApp> = mutex.withLock {
        if (!forceRefresh) cached?.let { return@withLock it }
        val apps = withContext(Dispatchers.IO) { readInstalledApps() }
        cached = apps
        apps
    }

    private fun readInstalledApps(): List<InstalledApp> {
        val pm = context.packageManager
        val userId = UserUids.userIdOf(Process.myUid())
        val collator = Collator.getInstance(Locale.getDefault())
        // Packages without applicationInfo are dropped. Labels are ordered with a Collator for the
        // default locale, so the order follows that locale's rules rather than raw character
        // codes.
        return pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            .mapNotNull { info ->
                val application = info.applicationInfo ?: return@mapNotNull null
                // userId is this process's user for every entry rather than being derived from the
                // app's uid. Install and update times of 0 or less become null.
                InstalledApp(
                    label = application.loadLabel(pm).toString(),
                    packageName = info.packageName,
                    uid = application.uid,
                    isSystemApp = application.flags and
                        (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    userId = userId,
                    firstInstallTimeMillis = info.firstInstallTime.takeIf { it > 0 },
                    lastUpdateTimeMillis = info.lastUpdateTime.takeIf { it > 0 },
                )
            }
            .sortedWith { a, b -> collator.compare(a.label, b.label) }
    }
}
