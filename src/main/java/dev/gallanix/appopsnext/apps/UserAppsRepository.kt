package dev.gallanix.appopsnext.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.UserHandle
import dev.gallanix.appopsnext.appops.PrivilegedAppOpsGateway
import dev.gallanix.appopsnext.appops.UserUids
import dev.gallanix.appopsnext.apps.model.AndroidUser
import dev.gallanix.appopsnext.apps.model.InstalledApp
import java.text.Collator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Lists the device's Android users and, per user, its installed packages.
 *
 * Display names come from LauncherApps.
 */
class UserAppsRepository(
    private val context: Context,
    private val gateway: PrivilegedAppOpsGateway,
) {
    /** The user this app itself runs as. */
    val currentUserId: Int = UserUids.userIdOf(Process.myUid())

    /**
     * Null stands for "follow the current user"; select() never stores the current user's own id.
     */
    private val mutableSelectedUserId = MutableStateFlow<Int?>(null)

    /**
     * The user the picker is pointed at, or null for "follow the current user".
     */
    val selectedUserId: StateFlow<Int?> = mutableSelectedUserId.asStateFlow()

    /**
     * Always replaced by a new map and never mutated, so a reader on another thread sees a
     * complete snapshot.
     */
    @Volatile
    private var appsByUser: Map<Int, List<InstalledApp>> = emptyMap()

    fun select(userId: Int?) {
        // Choosing the current user stores null, so "current user" has one value. With
        // currentUserId 0, select(0) stores null and select(10) stores 10.
        mutableSelectedUserId.value = userId.takeUnless { it == currentUserId }
    }

    suspend fun loadUsers(): List<AndroidUser> {
        // Fallback when listing fails: only the current user, with an empty name and flags 0, so
        // callers never get an empty list.
        val fallback = AndroidUser(currentUserId, "", 0)
        val result = try {
            gateway.listUsers()
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw cancellation
        } catch (_: Exception) {
            return listOf(fallback)
        }
        if (result.timedOut || result.exitCode != 0) return listOf(fallback)
        // Output that yields no users also falls back.
        return UserListParser.parse(result.stdout).ifEmpty { listOf(fallback) }
    }

    suspend fun loadApps(userId: Int): List<InstalledApp> = withContext(Dispatchers.IO) {
        val result = gateway.listPackagesForUser(userId)
        // Unlike users, labels and times, a failed package list throws to the caller.
        if (result.timedOut || result.exitCode != 0) {
            error("Package list failed")
        }
        val labels = launcherLabels(userId)
        val times = packageTimes(userId)
        val pm = context.packageManager
        // Sorts by the default locale's collation rules, not by raw code points.
        val collator = Collator.getInstance(Locale.getDefault())
        val apps = UserPackageListParser.parse(result.stdout)
            .map { userPackage ->
                val appTimes = times[userPackage.packageName]
                InstalledApp(
                    label = labels[userPackage.packageName] ?: userPackage.packageName,
                    packageName = userPackage.packageName,
                    uid = userPackage.uid,
                    // The system flag is read through the current user's PackageManager.
                    isSystemApp = isSystemInCurrentUser(pm, userPackage.packageName),
                    userId = userId,
                    firstInstallTimeMillis = appTimes?.firstInstallTimeMillis,
                    lastUpdateTimeMillis = appTimes?.lastUpdateTimeMillis,
                )
            }
            .sortedWith { a, b -> collator.compare(a.label, b.label) }
        // Replaces only this user's entry and keeps the other users' lists.
        synchronized(this@UserAppsRepository) { appsByUser = appsByUser + (userId to apps) }
        apps
    }

    /** Install and update times per package for one user; empty on any failure. */
    private suspend fun packageTimes(userId: Int): Map<String, PackageTimes> {
        return try {
            // The call takes no user, so the parser picks out this user's entries.
            val result = gateway.getPackageTimes()
            if (result.timedOut || result.exitCode != 0) {
                emptyMap()
            } else {
                PackageTimesParser.parse(result.stdout, userId)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Package names for a uid: from PackageManager for the current user, otherwise from
     * the apps already loaded for the uid's user.
     */
    fun packagesForUid(uid: Int): List<String> {
        val userId = UserUids.userIdOf(uid)
        if (userId == currentUserId) {
            // Null from PackageManager becomes an empty list.
            return context.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        }
        // For other users, only apps from a previous loadApps call are known; empty until then.
        return appsByUser[userId].orEmpty()
            .filter { it.uid == uid }
            .map { it.packageName }
            .sorted()
    }

    /**
     * The badged icon of a package's first launcher activity for [userId], resolved
     * through LauncherApps. Returns null when nothing can be resolved.
     * Runs an IPC, so call it off the main thread.
     */
    fun loadIcon(packageName: String, userId: Int): Drawable? = try {
        // Any failure here, including a missing service, is caught below and gives null.
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        val handle = launcherApps.handleOf(userId)
        if (handle == null) {
            null
        } else {
            // Density 0 asks for the default density.
            launcherApps.getActivityList(packageName, handle).firstOrNull()?.getBadgedIcon(0)
        }
    } catch (_: Throwable) {
        null
    }

    /** package -> launcher label for one user, empty on failure. */
    private fun launcherLabels(userId: Int): Map<String, String> = try {
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        val handle = launcherApps.handleOf(userId)
        if (handle == null) {
            emptyMap()
        } else {
            // A null package lists every launcher activity for the user; a package with several
            // keeps the first one's label.
            launcherApps.getActivityList(null, handle)
                .groupBy { it.applicationInfo.packageName }
                .mapValues { (_, activities) -> activities.first().label.toString() }
        }
    } catch (_: Throwable) {
        emptyMap()
    }

    /** UserHandle.hashCode is the numeric user id on stock Android. */
    private fun LauncherApps.handleOf(userId: Int): UserHandle? =
        profiles.firstOrNull { it.hashCode() == userId }

    /**
     * Updated system apps also count as system. A package unknown to the current user throws and
     * gives false.
     */
    private fun isSystemInCurrentUser(pm: PackageManager, packageName: String): Boolean =
        try {
            pm.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0),
            ).flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (_: Throwable) {
            false
        }
}
