package dev.gallanix.appopsnext.presentation.permissions

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationUiState
import dev.gallanix.appopsnext.presentation.batch.BatchOperationsViewModel
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The permission browser and the batch runs against the device stand-in, on the work profile
 * (user 10: com.android.settings with no CAMERA mode, com.example.camera with CAMERA denied).
 */
@RunWith(RobolectricTestRunner::class)
class PermissionBrowserAndBatchTest {
    /**
     * Both view models and every repository used below come from this one application object.
     */
    private val app = RuntimeEnvironment.getApplication() as AppOpsNextApplication
    private lateinit var browser: PermissionBrowserViewModel
    private lateinit var batch: BatchOperationsViewModel
    private lateinit var workApps: List<InstalledApp>

    @Before
    fun connect() {
        DeviceStandIn.load()
        ShizukuServerStandIn(app).install()
        app.privilegedServiceClient.retry()
        await { app.privilegedServiceClient.state.value is PrivilegedServiceState.Connected }
        // As the app list's user picker does.
        app.userAppsRepository.select(10)
        // Read once per test. The template test changes the device afterwards but keeps using this
        // older list.
        workApps = runBlocking { app.userAppsRepository.loadApps(10) }
        browser = PermissionBrowserViewModel(app)
        batch = BatchOperationsViewModel(app)
    }

    /** Runs the main looper until [condition] holds; the stand-in's commands take a while. */
    private fun await(condition: () -> Boolean) {
        // The condition is tested before the looper is idled, so a condition that already holds
        // returns at once. After 60 seconds, check throws "Condition not reached".
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun openCamera(): PermissionBrowserState {
        browser.select("CAMERA")
        // The wait also ends when the load fails, so a failed load returns its state instead of
        // timing out. Callers then use states!!, which throws in that case.
        await { browser.state.value.let { !it.loading && (it.states != null || it.failed) } }
        return browser.state.value
    }

    /**
     * The cast comes after the await, which returns only once the state is Finished.
     */
    private fun awaitReport() = batch.uiState.let { state ->
        await { state.value is BatchOperationUiState.Finished }
        (state.value as BatchOperationUiState.Finished).report
    }

    private fun deviceMode(uid: Int, packageName: String) =
        DeviceStandIn.state().packageModes[uid to packageName]?.get("CAMERA")

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun choosingAnOperationListsTheAppsWithTheirModes() {
        val state = openCamera()
        // Settings reads as DEFAULT because it has no CAMERA mode, and the camera app reads as
        // DENY, matching the work-profile setup in the class comment.
        assertEquals(
            mapOf("com.android.settings" to AppOpMode.DEFAULT, "com.example.camera" to AppOpMode.DENY),
            workApps.associate { it.packageName to state.states!!.effective(it.uid, it.packageName).mode },
        )

        // runComposeUiTest launches a ComponentActivity, which Robolectric's package manager must
        // know about.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        runComposeUiTest {
            setContent {
                PermissionOperationScreen(
                    uiState = state,
                    appListState = AppListUiState(sourceApps = workApps, filteredApps = workApps, isLoading = false),
                    modeChangeState = AppOpModeChangeUiState.Idle,
                    batchState = BatchOperationUiState.Idle,
                    onBack = {},
                    onRefresh = {},
                    onRefreshApps = {},
                    onModeChangeRequested = { _, _ -> },
                    onBatchRequested = { _, _ -> },
                )
            }
            // For each expected mode it formats the button label and expects exactly one node with
            // that text: one DEFAULT button for settings and one DENY button for the camera app.
            // The label doubles as the assertion message.
            for (mode in listOf(R.string.app_op_mode_default, R.string.app_op_mode_deny)) {
                val button = app.getString(R.string.app_detail_mode_button, app.getString(mode))
                onAllNodesWithText(button).fetchSemanticsNodes().let { assertEquals(button, 1, it.size) }
            }
        }
    }

    @Test
    fun oneAppsChangeIsConfirmedAppliedAndReadBack() {
        openCamera()
        val camera = workApps.first { it.packageName == "com.example.camera" }
        // The request only opens a confirmation. The original mode (DENY) and the scope (PACKAGE)
        // are taken from the state that openCamera loaded.
        browser.request(camera, AppOpMode.IGNORE)
        val confirming = browser.modeChangeState.value as AppOpModeChangeUiState.Confirming
        assertEquals(AppOpMode.DENY to AppOpScope.PACKAGE, confirming.request.originalMode to confirming.request.scope)

        browser.confirm(false)
        await {
            browser.modeChangeState.value == AppOpModeChangeUiState.Idle && !browser.state.value.loading &&
                browser.state.value.states?.effective(camera.uid, camera.packageName)?.mode == AppOpMode.IGNORE
        }
        assertEquals("ignore", deviceMode(camera.uid, camera.packageName))
    }

    @Test
    fun batchFromTheBrowserChangesEveryAppAndGuardsTheNewModes() {
        val state = openCamera()
        // Every work app is passed as selected, so both apps become targets for IGNORE.
        val targets = permissionBatchTargets(
            workApps, state.states!!, workApps.map { it.packageName }.toSet(), "CAMERA", AppOpMode.IGNORE,
        )
        batch.requestOperationBatch("Camera", targets)
        batch.confirm(true)
        val report = awaitReport()

        assertEquals(
            mapOf("com.android.settings" to AppOpMode.IGNORE, "com.example.camera" to AppOpMode.IGNORE),
            report.results.associate { it.target.packageName to (it.result as AppOpModeChangeResult.Success).appliedMode },
        )
        // Per-user uids are the user id times 100000 plus the app id, so user 10's settings is
        // 10*100000+1000 = 1001000 and the camera app is 10*100000+10123 = 1010123.
        assertEquals("ignore", deviceMode(1001000, "com.android.settings"))
        assertEquals("ignore", deviceMode(1010123, "com.example.camera"))
        val rules = runBlocking { app.guardRepository.rules.first() }
        // Two rules remain, one per changed app, and both expect IGNORE.
        assertEquals(setOf(AppOpMode.IGNORE), rules.map { it.expectedMode }.toSet())
        assertEquals(2, rules.size)
    }

    @Test
    fun templateOnAnAppGoneMeanwhileFailsForItWhileTheOtherSucceeds() {
        // The camera app leaves the work profile after the list was read.
        DeviceStandIn.stateFile.writeText(
            DeviceStandIn.stateFile.readText().replace("com.example.camera 10123 0,10", "com.example.camera 10123 0"),
        )
        // A single rule: CAMERA set to IGNORE at package scope.
        val template = PermissionTemplate("t", "Quiet", listOf(PermissionTemplateRule("CAMERA", AppOpMode.IGNORE, AppOpScope.PACKAGE)))
        // workApps still contains the camera app, because it was read in connect before the device
        // changed.
        batch.requestTemplateApplication(template, workApps)
        batch.confirm(false)
        val report = awaitReport()

        val byPackage = report.results.associate { it.target.packageName to it.result }
        assertEquals(AppOpMode.IGNORE, (byPackage["com.android.settings"] as AppOpModeChangeResult.Success).appliedMode)
        // The camera app fails while its current mode is being read, before any write, while
        // settings succeeds in the same run.
        assertEquals(
            AppOpModeChangePhase.READ_ORIGINAL,
            (byPackage["com.example.camera"] as AppOpModeChangeResult.Failure).phase,
        )
        // Exactly one success and one failure.
        assertEquals(1 to 1, report.successCount to report.failureCount)
        assertEquals("ignore", deviceMode(1001000, "com.android.settings"))
        // This run was confirmed with false and leaves no guard rules.
        assertTrue(runBlocking { app.guardRepository.rules.first() }.isEmpty())
    }
}
