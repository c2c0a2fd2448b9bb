/*
 * Records three CAMERA events in the application's history archive, one at noon on each of three
 * consecutive days, then deletes the middle day through the settings view model. It checks that
 * both the view model's counts and a fresh load of the archive file still hold the first and last
 * records. The deletion finishes asynchronously, so the test idles the main looper until the view
 * model's record count falls to 2.
 */
package dev.gallanix.appopsnext.presentation.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.HistoryArchiveStore
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent
import dev.gallanix.appopsnext.stubs.ReleaseServerStandIn
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Deleting saved history by date range from the saved-history screen's view model. */
@RunWith(RobolectricTestRunner::class)
class SavedHistoryDeletionTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: AppOpsNextApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun deletingADateRangeLeavesTheOtherRecords() {
        val zone = ZoneId.systemDefault()
        val days = (1..3).map { LocalDate.of(2024, 5, it) }
        // Converted in the system zone, so each record sits at noon on its own local date.
        val times = days.map { it.atTime(12, 0).atZone(zone).toInstant().toEpochMilli() }
        val owner = InstalledApp("Camera", "com.example.camera", 10123, isSystemApp = false)
        app.historyArchiveStore.record(
            "CAMERA",
            times.map { time ->
                ResolvedHistoryEvent(
                    AppOpHistoryEvent(10123, "com.example.camera", "CAMERA", null, time, null, "200", "1"),
                    owner,
                )
            },
            fetchedAtMillis = times.last() + 1,
        )
        val server = ReleaseServerStandIn(folder.newFile("latest.json")).apply { pointAppHere() }
        try {
            val viewModel = SettingsViewModel(app)
            // The range runs from May 2 to May 2, which covers only the middle record.
            val middle = SavedHistoryDateRange(days[1], days[1])
            assertEquals(1, viewModel.countSavedHistory(middle))

            viewModel.deleteSavedHistory(middle)
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to 10 seconds and reports the saved-history state if the count never
            // reaches 2.
            while (viewModel.uiState.value.savedHistory.recordCount != 2) {
                check(System.currentTimeMillis() < deadline) { "Not deleted: ${viewModel.uiState.value.savedHistory}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }

            assertEquals(0, viewModel.countSavedHistory(middle))
            // A null range counts everything left: the May 1 and May 3 records.
            assertEquals(2, viewModel.countSavedHistory(null))
            // What is left is what a fresh load of the archive file reads.
            val reloaded = HistoryArchiveStore(File(app.filesDir, "saved_history.txt")).apply { load() }.summary.value
            // Deleting the middle day leaves the oldest time at May 1 noon and the newest at May 3
            // noon.
            assertEquals(listOf(times.first(), times.last()), listOf(reloaded.oldestMillis, reloaded.newestMillis))
            assertEquals(2, reloaded.recordCount)
        } finally {
            server.close()
        }
    }
}
