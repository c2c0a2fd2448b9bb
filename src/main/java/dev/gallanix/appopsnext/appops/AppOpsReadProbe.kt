package dev.gallanix.appopsnext.appops

import android.os.SystemClock
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot
import dev.gallanix.appopsnext.appops.parser.OpStates
import dev.gallanix.appopsnext.monitor.AppOpCodes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Compares structured AppOps-service reads against the text reads at runtime and returns the
 * capabilities whose results agreed, plus notes explaining the rest.
 *
 * The op table is checked first against the built-in op codes; without it no read is compared.
 * The text readers are injected rather than called directly.
 *
 * The op-states comparison reads the single op [PROBE_OPERATION] ("CAMERA"). This probe attests
 * *reads*; the op table attests *codes* — see [AppOpsReadComparison.usableOpTable].
 */
class AppOpsReadProbe(
    private val structured: StructuredAppOpsReads,
    private val textPackageOps: suspend (packageName: String, uid: Int) -> PackageOpsSnapshot?,
    private val textOpStates: suspend (opStr: String, userId: Int) -> OpStates?,
    private val elapsedMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * @param userId The user whose op states are compared.
     * @param apps UIDs and package names whose effective op states are compared — see
     * [AppOpsReadComparison.sameEffectiveStates].
     * @param samples UIDs and package names whose package-ops snapshots are compared.
     */
    suspend fun run(
        userId: Int,
        apps: List<Pair<Int, String>>,
        samples: List<Pair<Int, String>>,
    ): AppOpsReadProbeResult {
        val capabilities = mutableSetOf<AppOpsReadCapability>()
        val notes = mutableListOf<String>()

        val opTable = structured.opTableForProbe()
        if (opTable == null) {
            notes += "opList=unavailable"
        } else {
            // Differences are noted even when the table is rejected.
            val differences = AppOpsReadComparison.opTableDifferences(opTable, AppOpCodes.builtIn)
            val usable = AppOpsReadComparison.usableOpTable(opTable, AppOpCodes.builtIn)
            if (usable != null) capabilities += AppOpsReadCapability.OP_LIST else notes += "opList=rejected"
            notes += "opCount=${opTable.size}"
            // Dropped codes are listed only when the table was accepted, and at most MAX_LISTED
            // (8) of them.
            usable?.dropped?.takeIf { it.isNotEmpty() }?.let { notes += "opDropped=${it.take(MAX_LISTED)}" }
            if (differences.isNotEmpty()) notes += "opDiffers=${differences.take(MAX_LISTED)}"
        }
        // Without the op table none of the reads below is compared: bail with the notes intact.
        if (opTable == null) return AppOpsReadProbeResult(capabilities, notes)

        check("packageOps", AppOpsReadCapability.PACKAGE_OPS, capabilities, notes) {
            // all stops at the first sample that disagrees; with an empty samples list it yields
            // true and PACKAGE_OPS is granted without any read.
            samples.all { (uid, packageName) ->
                val legacy = textPackageOps(packageName, uid) ?: error("text read failed")
                val structuredRead = structured.packageOps(packageName, uid, force = true)
                    ?: error("binder read returned nothing")
                AppOpsReadComparison.samePackageOps(legacy, structuredRead)
            }
        }

        check("opStates", AppOpsReadCapability.OP_STATES, capabilities, notes) {
            val legacy = textOpStates(PROBE_OPERATION, userId) ?: error("text read failed")
            // Only the structured read is timed; the text read above falls outside the
            // measurement.
            val startedAt = elapsedMillis()
            val structuredRead =
                structured.opStates(PROBE_OPERATION, userId, apps.map { it.first }, force = true)
                    ?: error("binder read returned nothing")
            notes += "opStatesMillis=${elapsedMillis() - startedAt}"
            AppOpsReadComparison.sameEffectiveStates(legacy, structuredRead, apps)
        }
        return AppOpsReadProbeResult(capabilities, notes)
    }

    /**
     * Runs [agrees] up to [ATTEMPTS] times, retrying only on a clean `false`. Agreement adds
     * [capability], disagreement on every attempt records a mismatch note, and a throw records an
     * error note.
     */
    private suspend fun check(
        label: String,
        capability: AppOpsReadCapability,
        capabilities: MutableSet<AppOpsReadCapability>,
        notes: MutableList<String>,
        agrees: suspend () -> Boolean,
    ) {
        repeat(ATTEMPTS) { attempt ->
            val outcome = runCatching { agrees() }
            val agreed = outcome.getOrElse {
                // runCatching also catches coroutine cancellation; rethrowing it lets the caller's
                // cancel take effect instead of being filed as an error note.
                if (it is CancellationException) throw it
                // VirtualMachineError, such as OutOfMemoryError, propagates rather than being
                // recorded as a probe result.
                if (it is VirtualMachineError) throw it
                // A null message prints as "null"; otherwise at most MAX_MESSAGE (120) characters
                // are kept.
                notes += "$label=error(${it.javaClass.simpleName}: ${it.message?.take(MAX_MESSAGE)})"
                // This return leaves check itself because repeat is inline, so a throw is never
                // retried; only a clean false is.
                return
            }
            if (agreed) {
                capabilities += capability
                return
            }
            // No delay after the last attempt: it would postpone nothing.
            if (attempt < ATTEMPTS - 1) delay(RETRY_DELAY_MILLIS)
        }
        // Reached only when every attempt returned false; with ATTEMPTS = 2 that means two
        // disagreeing runs and one 500 ms pause.
        notes += "$label=mismatch"
    }

    private companion object {
        /** Operation used by live verification. */
        const val PROBE_OPERATION = "CAMERA"
        const val ATTEMPTS = 2
        const val RETRY_DELAY_MILLIS = 500L
        const val MAX_LISTED = 8
        const val MAX_MESSAGE = 120
    }
}
