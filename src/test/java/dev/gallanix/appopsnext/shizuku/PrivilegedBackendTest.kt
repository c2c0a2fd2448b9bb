package dev.gallanix.appopsnext.shizuku

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.appops.AdaptiveScopeModeChangeExecutor
import dev.gallanix.appopsnext.appops.AppOpsRepository
import dev.gallanix.appopsnext.appops.AppOpsWatchersRepository
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.RevokedCompatWriteMemory
import dev.gallanix.appopsnext.appops.StructuredAppOpsReads
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.PackageOpsLoadResult
import dev.gallanix.appopsnext.apps.UserAppsRepository
import dev.gallanix.appopsnext.apps.model.AndroidUser
import dev.gallanix.appopsnext.shizuku.model.PrivilegedBackendType
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The client, the user service and the app-op reads and writes, run against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivilegedBackendTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The scope is handed to the client and cancelled after each test. Its SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var client: PrivilegedServiceClient

    @Before
    fun connect() {
        DeviceStandIn.load()
        ShizukuServerStandIn(context).install()
        client = PrivilegedServiceClient(context, scope)
        client.retry()
        // Shizuku delivers its callbacks on the main looper, which is this thread.
        val deadline = System.currentTimeMillis() + 20_000
        // When the deadline passes, the loop just stops. A test then fails when it needs a
        // connected client, for example at the cast to Connected.
        while (client.state.value !is PrivilegedServiceState.Connected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun stop() = scope.cancel()

    @Test
    fun `connects to the user service and lists users and another user's apps`() = runBlocking {
        assertEquals(
            PrivilegedBackendType.USER_SERVICE,
            (client.state.value as PrivilegedServiceState.Connected).info.backendType,
        )
        val users = UserAppsRepository(context, client)

        assertEquals(listOf(AndroidUser(0, "Owner", 0xc13), AndroidUser(10, "Work profile", 0x1030)), users.loadUsers())
        // Records only whether a first-install time is present, not its value.
        val apps = users.loadApps(10).map { Triple(it.packageName, it.uid, it.firstInstallTimeMillis != null) }
        // User 10's uids are 10*100000 plus the app id: 1001000 for settings and 1010123 for the
        // camera app.
        assertEquals(
            setOf(Triple("com.android.settings", 1001000, true), Triple("com.example.camera", 1010123, true)),
            apps.toSet(),
        )
        // Compared as sets, so the order of the watchers does not matter.
        assertEquals(setOf("5d3c2a1", "7a1b2c3"), AppOpsWatchersRepository(client).read().modeWatchers.map { it.callbackId }.toSet())
    }

    @Test
    fun `reads an app's ops, changes a mode and reads it back`() = runBlocking {
        val repository = AppOpsRepository(client, StructuredAppOpsReads(context.packageManager) { _, _ -> })

        val loaded = repository.loadPackageOps("com.example.camera", 10123) as PackageOpsLoadResult.Success
        // RECORD_AUDIO is filtered out, so it plays no part in this comparison. The first two
        // entries are uid modes and the last two are package modes.
        assertEquals(
            listOf(
                AppOpEntry("WAKE_LOCK", "ignore", null, uidMode = true),
                AppOpEntry("RUN_ANY_IN_BACKGROUND", "ignore", null, uidMode = true),
                AppOpEntry("FINE_LOCATION", "foreground", null, uidMode = false),
                AppOpEntry("CAMERA", "ignore", null, uidMode = false),
            ),
            loaded.snapshot.entries.filter { it.name != "RECORD_AUDIO" },
        )

        val camera = AppOpIdentifier("CAMERA", "CAMERA")
        // The lambda gives the executor one package, the camera app.
        val executor = AdaptiveScopeModeChangeExecutor(RevokedCompatWriteMemory(context)) { listOf("com.example.camera") }
        // readMode and applyMode both take a scope, and the executor passes in the scope it works
        // on. The mode is applied through the transaction, which is passed to this block.
        val outcome = repository.withWriteTransaction { transaction ->
            executor.execute(
                packageName = "com.example.camera",
                uid = 10123,
                preferredScope = AppOpScope.PACKAGE,
                requestedMode = AppOpMode.ALLOW,
                readMode = { scope -> repository.readMode("com.example.camera", camera, scope) },
                applyRevokedCompat = RevokedCompatRetry("CAMERA") { false },
                applyMode = { scope -> transaction.applyMode("com.example.camera", camera, scope, AppOpMode.ALLOW) },
            )
        }

        // The change went from IGNORE, as loaded above, to ALLOW.
        assertEquals(AppOpModeChangeResult.Success(AppOpMode.IGNORE, AppOpMode.ALLOW), outcome.result)
        assertEquals(AppOpMode.ALLOW, repository.readMode("com.example.camera", camera, AppOpScope.PACKAGE))
        // Read for user 10, the camera app's work-profile copy is still DENY, so the write reached
        // only the uid 10123 entry.
        assertEquals(AppOpMode.DENY, repository.readMode("com.example.camera", camera, AppOpScope.PACKAGE, userId = 10))
    }
}
