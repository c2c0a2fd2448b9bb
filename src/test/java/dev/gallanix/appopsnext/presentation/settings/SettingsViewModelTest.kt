package dev.gallanix.appopsnext.presentation.settings

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.backup.BackupProblem
import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.guard.GuardRule
import dev.gallanix.appopsnext.monitor.MonitorTarget
import dev.gallanix.appopsnext.stubs.ReleaseServerStandIn
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import dev.gallanix.appopsnext.update.UpdateState
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: AppOpsNextApplication = ApplicationProvider.getApplicationContext()
    private lateinit var releases: File
    private lateinit var server: ReleaseServerStandIn

    @Before
    fun startReleaseServer() {
        // The version the update check compares against: tag v1.3.0 is newer and tag v1.2.0 is
        // equal.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
        releases = folder.newFile("latest.json")
        server = ReleaseServerStandIn(releases).apply { pointAppHere() }
    }

    @After
    fun stopReleaseServer() = server.close()

    @Test
    fun updateCheckReportsAvailableUpToDateAndFailed() {
        releases.writeText("""{"tag_name": "v1.3.0"}""")
        val viewModel = SettingsViewModel(app)
        // The view model checks once by itself.
        val available = await(viewModel) { it.updateState !is UpdateState.Checking }.updateState
        // The expected version drops the leading "v", and the link is the server's project URL
        // plus /releases/tag/ and the full tag.
        assertEquals(UpdateState.Available("1.3.0", "${server.projectUrl}/releases/tag/v1.3.0"), available)

        releases.writeText("""{"tag_name": "v1.2.0"}""")
        viewModel.checkForUpdate()
        assertEquals(UpdateState.UpToDate, await(viewModel) { it.updateState !is UpdateState.Checking }.updateState)

        // With the file gone the fetch cannot succeed, and the state settles on Failed.
        releases.delete()
        viewModel.checkForUpdate()
        assertEquals(UpdateState.Failed, await(viewModel) { it.updateState !is UpdateState.Checking }.updateState)
    }

    @Test
    fun exportThenImportRestoresTemplatesSettingsMonitorTargetsAndGuardRules() = runBlocking {
        val templates = app.permissionTemplateRepository
        val settings = app.userSettingsRepository
        val monitor = app.monitorTargetsRepository
        val guard = app.guardRepository
        val rule = PermissionTemplateRule("CAMERA", AppOpMode.IGNORE, AppOpScope.PACKAGE)
        // createTemplate returns the new id, and updateRules replaces the rule list through the
        // lambda.
        val templateId = templates.createTemplate("Quiet camera")
        templates.updateRules(templateId) { listOf(rule) }
        settings.setHideSystemApps(true)
        settings.setHistoryOperationSaved("CAMERA", true)
        val targets = listOf(MonitorTarget(app.packageName, setOf("CAMERA", "RECORD_AUDIO")))
        monitor.replace(targets = targets, points = null)
        val guardRule = GuardRule(app.packageName, app.applicationInfo.uid, "CAMERA", AppOpScope.PACKAGE, AppOpMode.IGNORE, true)
        guard.upsert(guardRule)
        guard.setMode(GuardMode.PERIODIC)

        val viewModel = SettingsViewModel(app)
        // The document the picker would return; the resolver hands out the file behind it.
        val backupFile = folder.newFile("backup.txt")
        val file = Uri.parse("content://documents.example/backup.txt")
        // Both suppliers open the same temporary file, so the export writes it and the later
        // openBackup reads those bytes back through the same URI.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(file) { FileOutputStream(backupFile) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(file) { FileInputStream(backupFile) }
        viewModel.exportBackup(file)
        assertEquals(BackupUiState.Finished(BackupOutcome.EXPORTED), awaitBackup(viewModel))
        viewModel.dismissBackup()

        // Each change is undone so the import has something to restore.
        templates.deleteTemplate(templateId)
        settings.setHideSystemApps(false)
        settings.setHistoryOperationSaved("CAMERA", false)
        monitor.replace(targets = emptyList(), points = null)
        guard.remove(guardRule.id)
        guard.setMode(GuardMode.OFF)

        viewModel.openBackup(file)
        val preview = (awaitBackup(viewModel) as BackupUiState.Preview).preview
        // One template counts as added because the original was deleted before the import.
        assertEquals(1, preview.templates?.added)
        viewModel.confirmBackupImport()
        assertEquals(BackupUiState.Finished(BackupOutcome.IMPORTED), awaitBackup(viewModel))

        assertTrue(templates.getTemplates().first().any { it.name == "Quiet camera" && it.rules == listOf(rule) })
        val restored = settings.settings.first()
        assertTrue(restored.hideSystemApps)
        assertTrue("CAMERA" in restored.savedHistoryOperations)
        assertEquals(targets, monitor.getTargets().first())
        // Filtered by id, so only the restored rule is compared.
        assertEquals(listOf(guardRule), guard.rules.first().filter { it.id == guardRule.id })
        assertEquals(GuardMode.PERIODIC, guard.mode.first())
    }

    @Test
    fun unusableBackupsAreRejectedWithTheirProblem() {
        val viewModel = SettingsViewModel(app)
        // A section that never ends is corrupt, not a partial import.
        val truncated = folder.newFile("truncated.txt").apply {
            // A header and a section start with no end to the section.
            writeText("APP_OPS_NEXT_BACKUP 1\n@section settings 1\nhide_system_apps=true\n")
        }
        viewModel.openBackup(Uri.fromFile(truncated))
        assertEquals(BackupUiState.Rejected(BackupProblem.CORRUPT), awaitBackup(viewModel))
        viewModel.dismissBackup()

        viewModel.openBackup(Uri.fromFile(File(folder.root, "missing.txt")))
        // A file that cannot be opened is rejected without a BackupProblem.
        assertEquals(BackupUiState.Rejected(null), awaitBackup(viewModel))
    }

    /**
     * Returns the first progress value that is no longer Working.
     */
    private fun awaitBackup(viewModel: SettingsViewModel): BackupUiState =
        await(viewModel) { it.backupProgress != BackupUiState.Working }.backupProgress

    /**
     * Idles the main looper before each read and returns the state that first meets the predicate.
     * After 10 seconds it throws with that state.
     */
    private fun await(viewModel: SettingsViewModel, done: (SettingsUiState) -> Boolean): SettingsUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = viewModel.uiState.value
            if (done(state)) return state
            check(System.currentTimeMillis() < deadline) { "Timed out in $state" }
            Thread.sleep(10)
        }
    }
}
