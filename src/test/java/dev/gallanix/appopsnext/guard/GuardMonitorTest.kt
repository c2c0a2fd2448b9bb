/*
 * Exercises the guard, the access monitor and the watchers screen against AppOpsServiceStandIn,
 * ShizukuServerStandIn and the device state file that DeviceStandIn loads. Before each test,
 * connect waits until the privileged client reports Connected. It then empties the guard's stored
 * mode, rules, check state and events, because those stores are shared by every test in one
 * process. Tests change modes through the state file or a real `cmd appops set` process. They poll
 * with await, which idles the main looper between checks so the application's posted callbacks can
 * run.
 */
package dev.gallanix.appopsnext.guard

import android.os.Looper
import android.os.Process
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.monitor.AppOpsMonitorController
import dev.gallanix.appopsnext.monitor.AppOpsMonitorService
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.monitor.MonitorPointSettings
import dev.gallanix.appopsnext.monitor.MonitorTarget
import dev.gallanix.appopsnext.presentation.experimental.WatchersViewModel
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.stubs.AppOpsServiceStandIn
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.DeviceState
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Guard, monitor and watchers against the stand-ins; com.example.notes (uid 10124) starts with
 * no modes set, so CAMERA and RECORD_AUDIO are allowed.
 */
@RunWith(RobolectricTestRunner::class)
class GuardMonitorTest {
    /**
     * The application's repositories and controllers are the objects these tests drive.
     */
    private val app = RuntimeEnvironment.getApplication() as AppOpsNextApplication
    private lateinit var appOps: AppOpsServiceStandIn

    @Before
    fun connect() {
        DeviceStandIn.load()
        // Kept so the monitor test can feed accesses in through recordAccess.
        appOps = AppOpsServiceStandIn().install()
        ShizukuServerStandIn(app).install()
        // retry starts a connection attempt; every test issues privileged reads or writes, so
        // setup blocks until the state turns Connected.
        app.privilegedServiceClient.retry()
        await { app.privilegedServiceClient.state.value is PrivilegedServiceState.Connected }
        // DataStores outlive a test in this process, so the guard starts from a clean slate.
        runBlocking {
            app.guardRepository.setMode(GuardMode.OFF)
            // rules.first() takes the current stored list, and each rule is then removed by its
            // id.
            app.guardRepository.rules.first().forEach { app.guardRepository.remove(it.id) }
            // An empty state map and an empty list clear what the last check saved, including the
            // per-rule restore times the restore-limit test sets itself.
            app.guardRepository.saveCheck(emptyMap(), emptyList())
            app.guardRepository.clearEvents()
        }
    }

    /**
     * Polls condition for up to 60 s, idling the main looper each round and sleeping 20 ms so
     * other threads progress; past the deadline check throws IllegalStateException.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Read under the state file's lock, as the stand-in's commands may be writing it. */
    private fun device() = DeviceState.update(DeviceStandIn.stateFile) { it to false }

    /**
     * Null means the state holds no mode for the op, either because there is no row for uid 10124
     * and NOTES or because the row lacks the op; the first test reads null as the mode having been
     * put back.
     */
    private fun notesMode(op: String) = device().packageModes[10124 to NOTES]?.get(op)

    /**
     * The true in the returned pair, against device()'s false, marks this update as one whose
     * change is written back to the file.
     */
    private fun setMode(op: String, mode: String) =
        DeviceState.update(DeviceStandIn.stateFile) { it.setPackageMode(10124, NOTES, op, mode); Unit to true }

    /**
     * Every rule guards CAMERA at package scope for uid 10124 with ALLOW expected; only the
     * package and autoRestore vary.
     */
    private fun rule(packageName: String, autoRestore: Boolean = true) =
        GuardRule(packageName, 10124, "CAMERA", AppOpScope.PACKAGE, AppOpMode.ALLOW, autoRestore)

    @Test
    fun `a mode changed by cmd appops set is put back by the realtime guard and recorded`() = runBlocking {
        app.guardRepository.upsert(rule(NOTES))
        app.guardRepository.setMode(GuardMode.REALTIME)
        Robolectric.buildService(GuardWatchService::class.java).create()
        // Waiting for the service's CAMERA mode watcher to appear in the device state ensures the
        // shell change below happens after the watcher exists.
        await { device().watchers.any { it.kind == "mode" && it.ops == listOf("CAMERA") } }

        // Exit status 0 is required, so a failing command fails the test here rather than at the
        // later waits.
        val shell = ProcessBuilder("cmd", "appops", "set", NOTES, "CAMERA", "ignore").inheritIO().start()
        assertEquals(0, shell.waitFor())

        // events is a flow, so each poll reads its first value inside a nested runBlocking.
        await { runBlocking { app.guardRepository.events.first() }.isNotEmpty() }
        // single() fails if the one drift produced more than one event.
        val event = app.guardRepository.events.first().single()
        assertEquals(GuardEventKind.RESTORED to AppOpMode.IGNORE, event.kind to event.observedMode)
        await { notesMode("CAMERA") == null }
    }

    @Test
    fun `past the restore limit a drift is only recorded, and an unreadable mode is a read failure`() = runBlocking {
        // The drift is written before the rules exist, so the check finds CAMERA at ignore where
        // ALLOW is expected.
        setMode("CAMERA", "ignore")
        val now = System.currentTimeMillis()
        app.guardRepository.upsert(rule(NOTES))
        // This package is absent from the device, so its mode cannot be read; it supplies the one
        // read failure.
        app.guardRepository.upsert(rule("com.example.gone"))
        // Three restores at 1 h, 2 h and 3 h ago form the rule's saved history; the test expects
        // this to hit the limit, so the drift yields RESTORE_LIMIT instead of a restore.
        val restores = listOf(now - 3_600_000, now - 7_200_000, now - 10_800_000)
        app.guardRepository.saveCheck(mapOf(rule(NOTES).id to GuardRuleState(AppOpMode.ALLOW, restores)), emptyList())

        // The !! fails the test if runCheck returns null.
        val result = app.guardController.runCheck("test")!!

        assertEquals(1, result.readFailures)
        assertEquals(listOf(GuardEventKind.RESTORE_LIMIT), result.events.map { it.kind })
        // A realtime check started by the rule edits may record the same drift first.
        val recorded = app.guardRepository.events.first().map { it.kind }
        assertTrue(GuardEventKind.RESTORE_LIMIT in recorded && GuardEventKind.RESTORED !in recorded)
        // The mode is still ignore, so no restore reached the device.
        assertEquals("ignore", notesMode("CAMERA"))
    }

    @Test
    fun `watched accesses are logged as the point's outcome filter and throttle allow`() = runBlocking {
        // CAMERA is to be logged only when refused, and RECORD_AUDIO at most once per 3600 s.
        app.monitorTargetsRepository.replace(
            targets = listOf(MonitorTarget(NOTES, setOf("CAMERA", "RECORD_AUDIO"))),
            points = listOf(
                MonitorPointSettings(NOTES, "CAMERA", outcomes = MonitorOutcomes.REFUSED),
                MonitorPointSettings(NOTES, "RECORD_AUDIO", throttleSeconds = 3600),
            ),
        )
        val controller = app.appOpsMonitorController
        Robolectric.buildService(AppOpsMonitorService::class.java).create().startCommand(0, 1)
        // The controller must reach CONFIRMED before accesses are recorded, or they could arrive
        // before monitoring runs.
        await { controller.state.value.status == AppOpsMonitorController.Status.CONFIRMED }

        appOps.recordAccess(10124, NOTES, "RECORD_AUDIO")
        await { controller.entries.value.isNotEmpty() }
        // This second RECORD_AUDIO falls inside the hour's throttle, and the allowed CAMERA after
        // it fails the REFUSED filter, so neither should be logged.
        appOps.recordAccess(10124, NOTES, "RECORD_AUDIO")
        appOps.recordAccess(10124, NOTES, "CAMERA")
        // The pause gives wrongly logged entries time to appear before the mode changes.
        Thread.sleep(300)
        setMode("CAMERA", "ignore")
        // With CAMERA at ignore this access is refused and passes the filter, making the second
        // entry.
        appOps.recordAccess(10124, NOTES, "CAMERA", durationMillis = 0)
        await { controller.entries.value.size == 2 }
        // A further pause lets any extra entry arrive before the list is compared.
        Thread.sleep(300)

        // Entries are newest first: the refused CAMERA, then the allowed RECORD_AUDIO.
        assertEquals(
            listOf("CAMERA" to false, "RECORD_AUDIO" to true),
            controller.entries.value.map { it.operationName to it.allowed },
        )
    }

    @Test
    fun `the watchers screen groups the device's mode watchers by caller`() {
        // Registers one mode watcher from this process, so the screen must include a registration
        // of its own.
        GuardModeWatch().watch(setOf(26)) { _, _, _ -> }
        val viewModel = WatchersViewModel(app)
        viewModel.refresh()
        // refresh ends either with a capture time or with the list marked unavailable; the
        // assertion below tells the two apart.
        await { viewModel.uiState.value.capturedAtMillis != null || viewModel.uiState.value.unavailable }

        // The third owner carries this process's pid, the registration made above; each owner
        // holds one registration.
        assertEquals(
            listOf(Triple(10124, 2222, 1), Triple(1000, 1234, 1), Triple(2000, Process.myPid(), 1)),
            viewModel.uiState.value.owners.map { Triple(it.uid, it.pid, it.registrations.size) },
        )
    }

    private companion object {
        const val NOTES = "com.example.notes"
    }
}
