/*
 * Runs MainActivity under Robolectric and drives its Compose UI through the rule. It checks the
 * app list and its search, a confirmed mode change, a failed one and a template applied to a
 * selection. Before each test, launch loads the device state, installs its packages, sets up
 * ShizukuServerStandIn and then launches the activity, which close ends afterwards. Helpers find
 * nodes by text or content description and poll with waitUntil for up to 30 s. Device effects are
 * then read back from DeviceStandIn.state().
 */
package dev.gallanix.appopsnext.presentation.app_list

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.MainActivity
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The apps tab and the app detail screen as MainActivity shows them, over the device and Shizuku
 * stand-ins with the sample input (user 0's packages installed in the host's PackageManager).
 */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every row of the sample input is composed at once.
@Config(qualifiers = "w400dp-h1600dp")
class AppListAndDetailTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: AppOpsNextApplication = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        DeviceStandIn.load()
        DeviceStandIn.installPackages(app)
        ShizukuServerStandIn(app).install()
        // The activity starts only after the device and server are set up, so its first load reads
        // them.
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = activity.close()

    @Test
    fun listShowsTheInputsAppsAndSearchNarrowsIt() {
        // Both rows showing means the list has loaded.
        awaitText("com.example.sync.b")
        awaitText("com.example.camera")

        compose.onNodeWithContentDescription(app.getString(R.string.app_list_search_label)).performTextInput("notes")

        awaitText("com.example.notes")
        // The filtered-out row's absence is awaited rather than asserted at once.
        waitFor { !shown("com.example.camera") }
    }

    @Test
    fun aConfirmedModeChangeReachesTheDevice() {
        openOp("com.example.camera", "CAMERA")
        // The button is found by its current label, so the sample's starting mode for camera's
        // CAMERA must be ignore.
        changeMode(from = R.string.app_op_mode_ignore, to = R.string.app_op_mode_deny)

        // The row shows the new mode once the app has read it back from the device.
        awaitText(app.getString(R.string.app_detail_mode_button, app.getString(R.string.app_op_mode_deny)))
        // Device modes are keyed by uid and package; 10123 is the camera's uid here.
        assertEquals("deny", DeviceStandIn.state().packageModes[10123 to "com.example.camera"]?.get("CAMERA"))
    }

    @Test
    fun aFailedWriteShowsTheFailure() {
        // The stand-in device has no UWB_RANGING op, so the change fails at its first read.
        openOp("com.example.notes", "UWB_RANGING")
        // No mode is set for the op, so its button shows the default label.
        changeMode(from = R.string.app_op_mode_default, to = R.string.app_op_mode_deny)

        awaitText(app.getString(R.string.app_detail_mode_change_failure))
        // Null for the whole row means no mode of any op was written for notes.
        assertEquals(null, DeviceStandIn.state().packageModes[10124 to "com.example.notes"])
    }

    @Test
    fun aTemplateAppliesToTheAppsSelectedInTheList() {
        runBlocking {
            val templates = app.permissionTemplateRepository
            // createTemplate returns the new template's id, which updateRules needs.
            val id = templates.createTemplate("Quiet notes")
            templates.updateRules(id) { listOf(PermissionTemplateRule("CAMERA", AppOpMode.IGNORE, AppOpScope.PACKAGE)) }
        }
        awaitText("com.example.notes")
        // The batch action enables selection; notes is then selected and the template action
        // chosen.
        compose.onNodeWithContentDescription(app.getString(R.string.batch_action)).performClick()
        compose.onNodeWithText("com.example.notes").performClick()
        compose.onNodeWithText(app.getString(R.string.batch_apply_template)).performClick()

        awaitText("Quiet notes")
        compose.onNodeWithText("Quiet notes").performClick()
        awaitText(app.getString(R.string.action_apply))
        compose.onNodeWithText(app.getString(R.string.action_apply)).performClick()

        // The result sheet names one success; the device holds the template's mode for the selected app only.
        awaitText(app.getString(R.string.batch_result_summary, 1, 0))
        assertEquals("ignore", DeviceStandIn.state().packageModes[10124 to "com.example.notes"]?.get("CAMERA"))
        // sync.a, uid 10200, was not selected and so has no CAMERA mode.
        assertEquals(null, DeviceStandIn.state().packageModes[10200 to "com.example.sync.a"]?.get("CAMERA"))
    }

    /**
     * Opens the first row with the package name, waits for the detail search field and types the
     * op so its row is on screen.
     */
    private fun openOp(packageName: String, operation: String) {
        awaitText(packageName)
        compose.onAllNodesWithText(packageName).onFirst().performClick()
        val search = app.getString(R.string.app_detail_search_label)
        waitFor { shownDescription(search) }
        compose.onNodeWithContentDescription(search).performTextInput(operation)
        awaitText(operation)
    }

    /**
     * Clicks the mode button showing from, picks the last node with the target label, since that
     * text may also appear earlier on screen, then confirms.
     */
    private fun changeMode(from: Int, to: Int) {
        compose.onNodeWithText(app.getString(R.string.app_detail_mode_button, app.getString(from))).performClick()
        awaitText(app.getString(to))
        compose.onAllNodesWithText(app.getString(to)).onLast().performClick()
        awaitText(app.getString(R.string.action_confirm))
        compose.onNodeWithText(app.getString(R.string.action_confirm)).performClick()
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * can be polled.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun shownDescription(text: String) =
        compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun awaitText(text: String) = waitFor { shown(text) }

    /**
     * waitUntil throws once TIMEOUT milliseconds pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(TIMEOUT, condition)

    private companion object {
        const val TIMEOUT = 30_000L
    }
}
