/*
 * Tests three parts of the detail screen that take their strings and formatting through lambdas.
 * AppOpDisplayCatalog builds the displayed op list from an app's entries and the device's op
 * table, filtered by a query. AppOpUsageDetailsFormatter turns a usage string into text through a
 * format callback. ModeChangeAlternativePolicy decides whether to offer foreground after a failed
 * mode change. Because labels and formatting are supplied by the test, the assertions compare
 * resource ids and arguments rather than real text.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsRestorationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The op list, usage line and foreground-alternative rules of the detail screen. */
class AppOpDisplayRulesTest {
    /**
     * Two ids get localized labels that differ from their English ones, so a query can match one
     * language and not the other; any other id falls back to "label" plus the id.
     */
    private val localized = mapOf(R.string.app_op_label_camera to "Kamera", R.string.app_op_label_vibrate to "Vibrieren")
    private val english = mapOf(R.string.app_op_label_camera to "Camera", R.string.app_op_label_vibrate to "Vibrate")

    /**
     * Reduces each displayed op to its name, scope and implicit-default flag, the only fields
     * checked.
     */
    private fun build(entries: List<AppOpEntry>, table: List<String>, query: String) = AppOpDisplayCatalog.build(
        entries = entries,
        localizedString = { localized[it] ?: "label$it" },
        secondLanguageString = { english[it] ?: "label$it" },
        appOpTable = table,
        query = query,
    ).map { Triple(it.operationName, it.scope, it.isImplicitDefault) }

    @Test
    fun entriesComeFirstThenDefaultsForTheOtherOpsAndTheQueryMatchesEitherLanguageOrShellName() {
        // CAMERA is a package mode and WAKE_LOCK a uid mode, as their uidMode flags say.
        val entries = listOf(AppOpEntry("CAMERA", "ignore", null, uidMode = false), AppOpEntry("WAKE_LOCK", "deny", null, uidMode = true))
        val table = listOf("CAMERA", "VIBRATE", "WAKE_LOCK", "GPS")

        // Entries keep their own order and come first. The table's ops without an entry follow at
        // package scope as implicit defaults, with GPS ahead of VIBRATE although the table lists
        // them the other way round.
        assertEquals(
            listOf(
                Triple("CAMERA", AppOpScope.PACKAGE, false),
                Triple("WAKE_LOCK", AppOpScope.UID, false),
                Triple("GPS", AppOpScope.PACKAGE, true),
                Triple("VIBRATE", AppOpScope.PACKAGE, true),
            ),
            build(entries, table, ""),
        )
        // "vibrate" matches VIBRATE's English label or shell name; "kamera" matches only the
        // localized camera label.
        assertEquals(listOf(Triple("VIBRATE", AppOpScope.PACKAGE, true)), build(entries, table, "vibrate"))
        assertEquals(listOf(Triple("CAMERA", AppOpScope.PACKAGE, false)), build(entries, table, "kamera"))
        // The padded lowercase "gps" still matches, so the query is trimmed and compared without
        // regard to case.
        assertEquals(listOf(Triple("GPS", AppOpScope.PACKAGE, true)), build(entries, table, " gps "))
        // Without the device's table the known ops stand in for it.
        assertEquals(AppOpDisplayCatalog.knownOperations().size, build(emptyList(), emptyList(), "").size)
    }

    @Test
    fun usageDetailsGiveTheTwoLargestUnitsAndShortSpansTheirOwnText() {
        // Renders each call as its resource id followed by its argument list, so expected strings
        // can be built from ids alone.
        val format = { res: Int, args: List<Any> -> "$res$args" }

        // +1d2h3m keeps only its two largest units, 1 day and 2 hours; the 5 s rejection and the
        // 500 ms duration fall below a minute and a second and use their short-span strings. The
        // three parts are joined with the separator.
        assertEquals(
            listOf(
                "${R.string.app_op_usage_ago}[${R.string.app_op_usage_days}[1] ${R.string.app_op_usage_hours}[2]]",
                "${R.string.app_op_usage_rejected_less_than_minute}[]",
                "${R.string.app_op_usage_duration_less_than_second}[]",
            ).joinToString("${R.string.app_op_usage_separator}[]"),
            AppOpUsageDetailsFormatter.format("time=+1d2h3m ago; rejectTime=+5s ago; duration=+500ms", format),
        )
        // From +1m5s10ms only minutes and seconds remain, and the unknown key adds nothing.
        assertEquals(
            "${R.string.app_op_usage_duration}[${R.string.app_op_usage_minutes}[1] ${R.string.app_op_usage_seconds}[5]]",
            AppOpUsageDetailsFormatter.format("duration=+1m5s10ms; unknown=x", format),
        )
        // When no part yields text, or the input is null, the result is null.
        assertNull(AppOpUsageDetailsFormatter.format("time=soon", format))
        assertNull(AppOpUsageDetailsFormatter.format(null, format))
    }

    @Test
    fun foregroundIsOfferedOnlyWhenAllowWasRejectedForAForegroundCapableOp() {
        // Builds a request from IGNORE to mode for op and a failure at phase; only op, mode and
        // phase vary.
        fun offered(op: String, mode: AppOpMode, phase: AppOpModeChangePhase) = ModeChangeAlternativePolicy.canTryForeground(
            AppOpModeChangeRequest("p", 10001, op, AppOpScope.PACKAGE, AppOpMode.IGNORE, mode, false),
            AppOpModeChangeResult.Failure(phase, AppOpMode.IGNORE, AppOpMode.FOREGROUND, AppOpsRestorationStatus.SUCCEEDED),
        )

        assertEquals(true, offered("FINE_LOCATION", AppOpMode.ALLOW, AppOpModeChangePhase.VERIFY_REQUESTED))
        // VIBRATE is not foreground-capable, DENY is not ALLOW, and a READ_ORIGINAL failure is not
        // a rejected write, so none of these is offered.
        assertEquals(false, offered("VIBRATE", AppOpMode.ALLOW, AppOpModeChangePhase.VERIFY_REQUESTED))
        assertEquals(false, offered("CAMERA", AppOpMode.DENY, AppOpModeChangePhase.VERIFY_REQUESTED))
        assertEquals(false, offered("CAMERA", AppOpMode.ALLOW, AppOpModeChangePhase.READ_ORIGINAL))
    }
}
