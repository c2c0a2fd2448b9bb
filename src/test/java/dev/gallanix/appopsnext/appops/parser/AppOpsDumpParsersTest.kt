/*
 * Feeds text shaped like appops command and dump output to three parsers and checks what each
 * keeps. AppOpsGetParser reads a package's get listing. OpStatesParser reads one op's uid and
 * package modes for a user. AppOpsWatchersParser reads the watcher sections. Each test also checks
 * output that is not a listing: null from the first two parsers, and recognized false from the
 * third.
 */
package dev.gallanix.appopsnext.appops.parser

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.AppOpScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppOpsDumpParsersTest {
    @Test
    fun `cmd appops get counts the unprefixed uid entries and keeps details`() {
        // Only the first line carries the "Uid mode:" prefix, yet the call passes uidEntryCount =
        // 2. The first two entries are therefore uid modes by the caller's count, not by their
        // prefixes.
        val output = """
            Uid mode: WAKE_LOCK: ignore
            RUN_ANY_IN_BACKGROUND: ignore
            CAMERA: ignore; rejectTime=+1d2h0m0s0ms ago
            RECORD_AUDIO: allow; time=+2h1m0s12ms ago; duration=+3s0ms
            FINE_LOCATION: foreground; time=+5s0ms ago (running)
        """.trimIndent()

        val entries = AppOpsGetParser.parse("com.example.camera", output, uidEntryCount = 2)!!.entries

        // Text after the first semicolon is kept whole as details, and a bare mode gives null
        // details.
        assertEquals(
            listOf(
                AppOpEntry("WAKE_LOCK", "ignore", null, uidMode = true),
                AppOpEntry("RUN_ANY_IN_BACKGROUND", "ignore", null, uidMode = true),
                AppOpEntry("CAMERA", "ignore", "rejectTime=+1d2h0m0s0ms ago", uidMode = false),
                AppOpEntry("RECORD_AUDIO", "allow", "time=+2h1m0s12ms ago; duration=+3s0ms", uidMode = false),
                AppOpEntry("FINE_LOCATION", "foreground", "time=+5s0ms ago (running)", uidMode = false),
            ),
            entries,
        )
        // "No operations." gives an empty list rather than null.
        assertEquals(emptyList<AppOpEntry>(), AppOpsGetParser.parse("p", "No operations.\nDefault mode: allow\n")!!.entries)
        // An error line gives null.
        assertNull(AppOpsGetParser.parse("p", "Error: No UID for p in user 0"))
    }

    @Test
    fun `op states keep the user's uid and package modes and a uid mode masks the package`() {
        // A uid name u<user>a<n> stands for user*100000 + 10000 + n, so u0a123 is 10123, u0a124 is
        // 10124 and u10a123 is 1010123.
        val dump = """
            Current AppOps Service state:
              Settings:
                top_state_settle_time=+30s0ms
              Uid u0a123:
                state=cch
                  CAMERA: mode=ignore
                Package com.example.camera:
                  CAMERA (allow):
                    null=[
                      Access: [fg-s] 2024-05-02 12:34:56.789 (-1h2m3s4ms) duration=+1s0ms
                    ]
              Uid u0a124:
                state=top
                Package com.example.notes:
                  CAMERA (deny / switch CAMERA=deny):
              Uid u10a123:
                state=cch
                Package com.example.camera:
                  CAMERA (foreground):
        """.trimIndent()

        // For user 0 only the u0 sections count. The indented "CAMERA: mode=ignore" under the uid
        // gives its uid mode, and each package header "CAMERA (...)" gives a package mode.
        val states = OpStatesParser.parse(dump, "CAMERA", userId = 0)!!

        assertEquals(mapOf(10123 to "ignore"), states.uidModes)
        assertEquals(
            mapOf((10123 to "com.example.camera") to "allow", (10124 to "com.example.notes") to "deny"),
            states.packageModes,
        )
        // The uid's ignore masks the package's allow, so the effective state is IGNORE at UID
        // scope with raw text ignore.
        assertEquals(EffectiveOpState(AppOpMode.IGNORE, AppOpScope.UID, "ignore"), states.effective(10123, "com.example.camera"))
        // For user 10 only the u10a123 section is kept.
        assertEquals(
            mapOf((1010123 to "com.example.camera") to "foreground"),
            OpStatesParser.parse(dump, "CAMERA", userId = 10)!!.packageModes,
        )
        // A service error instead of a dump gives null.
        assertNull(OpStatesParser.parse("Can't find service: appops", "CAMERA", 0))
    }

    @Test
    fun `watchers merge one callback's sections and flag lines they cannot read`() {
        // Callback 5d3c2a1 appears both under an op section and in the all-watchers list, and
        // 7a1b2c3 under a package section and in that list. Each must merge into one ModeWatcher
        // that keeps the op or package it was listed under.
        val dump = """
            Current AppOps Service state:
              Op mode watchers:
                Op CAMERA:
                  #0: ModeCallback{5d3c2a1 watchinguid=-1 flags=0x1 op=CAMERA from uid=1000 pid=1234}
              Package mode watchers:
                Pkg com.example.camera:
                  #0: ModeCallback{7a1b2c3 watchinguid=u0a123 flags=0x0 op=(all) from uid=u0a124 pid=2222}
              All op mode watchers:
                5d3c2a1: ModeCallback{5d3c2a1 watchinguid=-1 flags=0x1 op=CAMERA from uid=1000 pid=1234}
                7a1b2c3: ModeCallback{7a1b2c3 watchinguid=u0a123 flags=0x0 op=(all) from uid=u0a124 pid=2222}
                ffff: ModeCallback{garbled}
              All op active watchers:
                9f00e1 ->
                    [CAMERA, RECORD_AUDIO]
                    ActiveCallback{9f00e1 watchinguid=u0a123 from uid=u0a123 pid=4321}
        """.trimIndent()

        val result = AppOpsWatchersParser.parse(dump)

        assertTrue(result.recognized)
        // The garbled ffff entry is left out of the result but raises malformedModeWatchers, while
        // parsing carries on.
        assertTrue(result.malformedModeWatchers)
        // watchinguid -1 stays -1, and u0a123 and u0a124 become 10123 and 10124.
        assertEquals(
            listOf(
                ModeWatcher("5d3c2a1", -1, 1000, 1234, "CAMERA", operations = setOf("CAMERA")),
                ModeWatcher("7a1b2c3", 10123, 10124, 2222, "(all)", packages = setOf("com.example.camera")),
            ),
            result.modeWatchers,
        )
        // The active watcher spans three lines: its key with an arrow, the bracketed op list, then
        // the callback with its uids and pid.
        assertEquals(
            listOf(AccessWatcher(AccessWatchKind.ACTIVE, setOf("CAMERA", "RECORD_AUDIO"), 10123, 10123, 4321)),
            result.accessWatchers,
        )
        // Text without the dump header is not recognized.
        assertFalse(AppOpsWatchersParser.parse("Permission Denial").recognized)
    }
}
