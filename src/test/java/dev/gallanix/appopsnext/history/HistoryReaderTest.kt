/*
 * Feeds HistoryReader.parse a dump in the platform's text layout and checks the events it builds
 * for one op. The dump holds two hourly snapshots of aggregated counts and a discrete table of
 * single accesses. The dump's times are local wall-clock times, so millis converts the expected
 * values in the system default zone to match.
 */
package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

/** The history dump as the platform prints it: the aggregated intervals, then the discrete table. */
class HistoryReaderTest {
    /**
     * Parses an ISO local time such as 2024-06-10T11:00 and returns its epoch milliseconds in the
     * system default zone.
     */
    private fun millis(time: String) = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun bothPartsGiveTheRecordsAndTheIntervalsWithTheirCountsNewestFirst() {
        val dump = """
            Current AppOps Service state:

              History:  mode=HISTORICAL_MODE_ENABLED_ACTIVE

                  snapshot:
                    begin = 2024-06-10 09:00:00.000  (-2h0m0s0ms)
                    end = 2024-06-10 10:00:00.000  (-1h0m0s0ms)

                    Uid u0a123:
                      Package com.example.camera:
                        Attribution null:
                          CAMERA:
                            [top-s] = access=3, reject=1, duration=+2s0ms
                            [bg-s] = access=1
                          RECORD_AUDIO:
                            [top-s] = access=9

                  snapshot:
                    begin = 2024-06-09 08:00:00.000  (-1d3h0m0s0ms)
                    end = 2024-06-09 09:00:00.000  (-1d2h0m0s0ms)

                    Uid u0a124:
                      Package com.example.notes:
                        Attribution null:
                          CAMERA:
                            [fg-s] = reject=2
              Discrete accesses:
            UID|PACKAGE_NAME|DEVICE_ID|OP_NAME|ATTRIBUTION_TAG|UID_STATE|OP_FLAGS|ATTR_FLAGS|CHAIN_ID|ACCESS_TIME|ACCESS_COUNTS|DURATION
            10123|com.example.camera|default|CAMERA|null|200|1|0|-1|2024-06-10 09:30:00.000|2|0
            10124|com.example.notes|default|CAMERA|null|200|1|0|-1|2024-06-10 11:00:00.000|1|0
        """.trimIndent()

        // parse keeps only the named op, so the RECORD_AUDIO lines give no events; the !! fails
        // the test if it returns null.
        val events = HistoryReader(NativeDaemonGateway()).parse(dump, "CAMERA")!!

        // The camera's interval holds its two uid states less the two accesses of its discrete row;
        // the notes' interval holds refusals alone.
        assertEquals(
            listOf(
                listOf(millis("2024-06-10T11:00"), "com.example.notes", 1, 0, null),
                listOf(millis("2024-06-10T10:00"), "com.example.camera", 2, 1, millis("2024-06-10T09:00")),
                listOf(millis("2024-06-10T09:30"), "com.example.camera", 2, 0, null),
                listOf(millis("2024-06-09T09:00"), "com.example.notes", 0, 2, millis("2024-06-09T08:00")),
            ),
            events.map {
                // An interval's time is its snapshot end. The camera's 10:00 interval holds 3 + 1
                // − 2 = 2 accesses and the 1 reject of its top-s line.
                listOf(it.accessTimeMillis, it.packageName, it.accessCount, it.rejectCount, it.intervalStartTimeMillis)
            },
        )
        // The interval's duration comes from its top-s line's +2s0ms, which is 2000 ms.
        assertEquals(2_000L, events[1].durationMillis)
        // The two snapshot intervals are aggregated; the discrete rows are exact.
        assertEquals(listOf(false, true, false, true), events.map { it.isAggregated })
    }
}
