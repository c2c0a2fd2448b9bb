/*
 * Tests HistoryArchiveStore, a file-backed store of saved history records, and the way
 * HistorySnapshotPresentation.resolve merges those records into the system's snapshot. Each test
 * gets a fresh file from TemporaryFolder, so no state crosses tests. The merge test checks order,
 * counts and aggregation flags after resolving a larger system list against the archive. The
 * second test shows that a file the store cannot parse survives record and is removed only by
 * delete.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.presentation.history.HistorySnapshotPresentation
import dev.gallanix.appopsnext.presentation.history.ResolvedHistoryEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The saved-history archive and its merge into what the system reports. */
class HistoryArchiveTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every event resolves to this one app, uid 10123.
     */
    private val app = InstalledApp("Camera", "com.example.camera", 10123, isSystemApp = false)

    /**
     * A non-null start makes the event an aggregated interval from start to time; without it the
     * event is an exact record.
     */
    private fun event(time: Long, count: Int = 1, start: Long? = null, rejects: Int = 0) = ResolvedHistoryEvent(
        AppOpHistoryEvent(
            uid = 10123, packageName = "com.example.camera", operationName = "CAMERA", attributionTag = null,
            accessTimeMillis = time, durationMillis = null, uidState = "200", flags = "1",
            accessCount = count, rejectCount = rejects, isAggregated = start != null, intervalStartTimeMillis = start,
        ),
        app,
    )

    @Test
    fun mergeDropsDuplicatesAndTrimsTheIntervalsTheArchiveCovers() {
        val old = 1_000_000L
        val seen = 2_000_000L
        val store = HistoryArchiveStore(folder.newFile("archive.txt"))
        // Saving the same snapshot twice keeps one copy of each record; coverage is old..3_000_000.
        repeat(2) { store.record("CAMERA", listOf(event(old), event(seen)), fetchedAtMillis = 3_000_000L) }
        assertEquals(2, store.summary.value.recordCount)

        // The worked case: the interval at old + 20 lies inside the archive's coverage, so its 3
        // accesses drop to 0 and its 1 reject stays. The one at old + 40 has no rejects and is
        // dropped. The one starting at old − 100 loses the archived access at old, so 5 becomes 4.
        val system = listOf(
            event(seen),
            event(4_000_000L),
            event(old + 20, count = 3, start = old + 10, rejects = 1),
            event(old + 40, count = 2, start = old + 30),
            event(old + 5, count = 5, start = old - 100),
        )
        // resolve gets one permission, so single() takes its only history.
        val history = HistorySnapshotPresentation.resolve(
            permissions = listOf(HistoryPermission("CAMERA")),
            snapshots = mapOf("CAMERA" to HistorySnapshot(system, fetchedAtMillis = 4_000_001L)),
            failures = emptyMap(),
            hideSystemApps = false,
            archive = store.archived(listOf(app)),
        ).single()

        // Newest first: the system's exact records, the covered interval with its rejections only,
        // the partly covered one less the archived access inside it, then the archived record.
        assertEquals(
            listOf(
                Triple(4_000_000L, 1, false),
                Triple(seen, 1, false),
                Triple(old + 20, 0, true),
                Triple(old + 5, 4, true),
                Triple(old, 1, false),
            ),
            history.events.map { Triple(it.event.accessTimeMillis, it.event.accessCount, it.event.isAggregated) },
        )
        // Only the covered interval's single rejection remains in the total.
        assertEquals(1, history.rejectCount)
    }

    @Test
    fun anUnreadableArchiveIsKeptUntilDeleted() {
        val file = folder.newFile("archive.txt").apply { writeText("not an archive\n") }
        val store = HistoryArchiveStore(file)
        // load reports the bad file as a problem in the summary instead of throwing.
        store.load()
        assertEquals(HistoryArchiveProblem.UNREADABLE, store.summary.value.problem)

        store.record("CAMERA", listOf(event(1_000L)), fetchedAtMillis = 2_000L)
        // The write is refused, so the unreadable bytes stay exactly as they were.
        assertEquals("not an archive\n", file.readText())

        // Deleting clears the problem along with the file.
        store.delete(null)
        assertEquals(null, store.summary.value.problem)
        assertFalse(file.exists())
    }
}
