package dev.gallanix.appopsnext.presentation.history

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The History tab's view model reads the device's discrete history through the user service. */
@RunWith(RobolectricTestRunner::class)
class HistoryViewModelTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: AppOpsNextApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun discreteRecordsWithTheirCountsReachTheOverview() {
        val accessedAt = System.currentTimeMillis() - 60_000
        DeviceStandIn.load(
            folder.newFile("device.txt").apply {
                // The assertions read the field after the timestamp as the duration (1500 ms for
                // notes) and the optional field after that as the access count, which they expect
                // to be 1 when it is absent.
                writeText(
                    """
                    user 0 c13 Owner
                    package com.example.camera 10123 0 2024-01-01T09:00:00 2024-05-02T12:34:56
                    package com.example.notes 10124 0 2024-02-10T08:30:00 2024-02-10T08:30:00
                    access 10123 com.example.camera RECORD_AUDIO $accessedAt 0 3
                    access 10124 com.example.notes RECORD_AUDIO $accessedAt 1500
                    access 10124 com.example.notes CAMERA $accessedAt 0 2
                    """.trimIndent(),
                )
            },
        )
        // The uids match the description's package lines, and the assertions read each event's app
        // by package name.
        install("com.example.camera", 10123)
        install("com.example.notes", 10124)
        ShizukuServerStandIn(app).install()

        val viewModel = HistoryViewModel(app)
        viewModel.refresh()
        // Until both operations have a fetch time and loading has ended, takeIf yields null and
        // await keeps looping; after that it returns the filtered list.
        val loaded = await(viewModel) { state ->
            state.permissions.filter { it.permission.shellOperationName in setOf("RECORD_AUDIO", "CAMERA") }
                .takeIf { list -> list.size == 2 && list.all { it.fetchedAtMillis != null } && !state.isLoading }
        }

        val audio = loaded.first { it.permission.shellOperationName == "RECORD_AUDIO" }
        // The count sums access counts rather than lines: 3 from camera plus 1 from notes gives 4,
        // spread over 2 apps.
        assertEquals(4, audio.recordCount)
        assertEquals(2, audio.appCount)
        assertEquals(
            mapOf("com.example.camera" to 3, "com.example.notes" to 1),
            audio.events.associate { it.app.packageName to it.event.accessCount },
        )
        assertEquals(1500L, audio.events.first { it.app.packageName == "com.example.notes" }.event.durationMillis)
        // A single CAMERA line with an access count of 2 gives a record count of 2.
        assertEquals(2, loaded.first { it.permission.shellOperationName == "CAMERA" }.recordCount)
    }

    private fun install(packageName: String, uid: Int) {
        // The package name is set on both the PackageInfo and its ApplicationInfo, together with
        // the uid from the description.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    this.uid = uid
                }
            },
        )
    }

    /** Runs the main looper, where the view model and Shizuku work, until [ready] gives a value. */
    private fun <T> await(viewModel: HistoryViewModel, ready: (HistoryUiState) -> T?): T {
        // Waits for up to 30 seconds of wall-clock time and checks every 20 ms. Each pass idles
        // the main looper before reading the state, so work that was posted runs first. On timeout
        // it throws with the last state in the message.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            ready(viewModel.uiState.value)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("History not loaded: ${viewModel.uiState.value}")
    }
}
