/*
 * Drives AdaptiveScopeModeChangeExecutor against FakeOp, an op held in memory. The readMode and
 * applyMode lambdas read and write the fake's per-scope map. Each test seeds modes, runs one
 * change for com.example.camera at uid 10123 with the package as the preferred scope, then checks
 * three things: the result, the scope used and the writes recorded. The cases cover a change that
 * needs no write, a plain write, a uid mode masking the package, a write of the op's default, and
 * rejected writes that are undone or fall back to deny.
 */
package dev.gallanix.appopsnext.appops

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsRestorationStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The bare Application supplies the Context that RevokedCompatWriteMemory is built with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdaptiveScopeModeChangeExecutorTest {
    /**
     * Modes by scope; [accepts] decides which written modes stick. As on the platform, a write of
     * [defaultMode] drops the stored mode, and the package read then names the default.
     */
    private class FakeOp(
        val modes: MutableMap<AppOpScope, AppOpMode>,
        val defaultMode: AppOpMode = AppOpMode.DEFAULT,
        val accepts: (AppOpMode) -> Boolean = { true },
    ) {
        // Every write attempt in order, accepted or not, so tests can demand exact writes or none
        // at all.
        val writes = mutableListOf<Pair<AppOpScope, AppOpMode>>()

        fun write(scope: AppOpScope, mode: AppOpMode): Boolean {
            writes += scope to mode
            // A rejected mode leaves the map as it was, yet write still returns true, so only a
            // read-back can reveal the rejection.
            if (accepts(mode)) {
                if (mode == defaultMode) modes.remove(scope) else modes[scope] = mode
            }
            return true
        }
    }

    /**
     * Builds a fresh executor for each call. The trailing lambda lists the packages on the uid; it
     * defaults to one package, so the uid counts as unshared.
     */
    private fun run(
        op: FakeOp,
        requested: AppOpMode,
        operation: String = "WAKE_LOCK",
        packagesOfUid: List<String> = listOf(PACKAGE),
    ): AdaptiveScopeModeChangeExecutor.Outcome = runBlocking {
        val executor = AdaptiveScopeModeChangeExecutor(
            RevokedCompatWriteMemory(ApplicationProvider.getApplicationContext()),
        ) { packagesOfUid }
        // When nothing is stored, readMode answers the op's default for the package scope and
        // DEFAULT for the uid scope. The revoked-compat retry always reports false. applyMode
        // writes the requested mode at once and returns a callback that writes any other mode to
        // the same scope.
        executor.execute(
            packageName = PACKAGE,
            uid = UID,
            preferredScope = AppOpScope.PACKAGE,
            requestedMode = requested,
            readMode = { scope -> op.modes[scope] ?: if (scope == AppOpScope.PACKAGE) op.defaultMode else AppOpMode.DEFAULT },
            applyRevokedCompat = RevokedCompatRetry(operation) { false },
            applyMode = { scope ->
                AppOpsRepository.ModeWrite(op.write(scope, requested)) { mode -> op.write(scope, mode) }
            },
        )
    }

    @Test
    fun `an op already in the requested mode is not written`() {
        // The package already reads IGNORE, so IGNORE is requested against IGNORE.
        val op = FakeOp(mutableMapOf(AppOpScope.PACKAGE to AppOpMode.IGNORE))

        val outcome = run(op, AppOpMode.IGNORE)

        assertEquals(AppOpModeChangeResult.Success(AppOpMode.IGNORE, AppOpMode.IGNORE), outcome.result)
        // The result reports IGNORE before and after with no write at all.
        assertTrue(op.writes.isEmpty())
    }

    @Test
    fun `a write that reads back is a success`() {
        // ALLOW becomes IGNORE through one package write that reads back as requested.
        val op = FakeOp(mutableMapOf(AppOpScope.PACKAGE to AppOpMode.ALLOW))

        val outcome = run(op, AppOpMode.IGNORE)

        assertEquals(AppOpModeChangeResult.Success(AppOpMode.ALLOW, AppOpMode.IGNORE), outcome.result)
        assertEquals(listOf(AppOpScope.PACKAGE to AppOpMode.IGNORE), op.writes)
    }

    @Test
    fun `a uid mode that masks the package moves the write to the uid or refuses a shared uid`() {
        // A uid IGNORE masks the package, which reads as its default DEFAULT.
        val shared = FakeOp(mutableMapOf(AppOpScope.UID to AppOpMode.IGNORE))
        // With a second package on the uid, the change must stop at CHECK_ORIGINAL with
        // restoration NOT_REQUIRED and write nothing.
        val refused = run(shared, AppOpMode.ALLOW, packagesOfUid = listOf(PACKAGE, "com.example.other"))
        assertEquals(
            AppOpModeChangeResult.Failure(
                AppOpModeChangePhase.CHECK_ORIGINAL,
                AppOpMode.DEFAULT,
                AppOpMode.IGNORE,
                AppOpsRestorationStatus.NOT_REQUIRED,
            ),
            refused.result,
        )
        assertTrue(shared.writes.isEmpty())

        // Alone on the uid, the same masking moves the write to the UID scope: exactly one uid
        // write of ALLOW, with the result running from IGNORE to ALLOW.
        val alone = FakeOp(mutableMapOf(AppOpScope.UID to AppOpMode.IGNORE))
        val moved = run(alone, AppOpMode.ALLOW)
        assertEquals(AppOpModeChangeResult.Success(AppOpMode.IGNORE, AppOpMode.ALLOW), moved.result)
        assertEquals(AppOpScope.UID, moved.scope)
        assertEquals(listOf(AppOpScope.UID to AppOpMode.ALLOW), alone.writes)
    }

    @Test
    fun `a uid mode set to the op's default, which the platform drops, is a success`() {
        // With an op default of ALLOW, writing ALLOW to the uid removes its entry. The uid then
        // reads DEFAULT and the package reads ALLOW. The expected outcome is still a success from
        // DENY to ALLOW at the UID scope after one write.
        val op = FakeOp(mutableMapOf(AppOpScope.UID to AppOpMode.DENY), defaultMode = AppOpMode.ALLOW)

        val outcome = run(op, AppOpMode.ALLOW)

        assertEquals(AppOpModeChangeResult.Success(AppOpMode.DENY, AppOpMode.ALLOW), outcome.result)
        assertEquals(AppOpScope.UID, outcome.scope)
        assertEquals(listOf(AppOpScope.UID to AppOpMode.ALLOW), op.writes)
    }

    @Test
    fun `a rejected mode is undone, and a rejected ignore falls back to deny`() {
        // The fake rejects ALLOW, so the package stays IGNORE. The expected failure is at
        // VERIFY_REQUESTED with restoration SUCCEEDED.
        val rejecting = FakeOp(mutableMapOf(AppOpScope.PACKAGE to AppOpMode.IGNORE), accepts = { it != AppOpMode.ALLOW })
        val restored = run(rejecting, AppOpMode.ALLOW)
        assertEquals(
            AppOpModeChangeResult.Failure(
                AppOpModeChangePhase.VERIFY_REQUESTED,
                AppOpMode.IGNORE,
                AppOpMode.IGNORE,
                AppOpsRestorationStatus.SUCCEEDED,
            ),
            restored.result,
        )
        // The final write puts the original IGNORE back.
        assertEquals(AppOpMode.IGNORE, rejecting.writes.last().second)

        // The fake rejects IGNORE, so the package stays ALLOW until DENY is written and sticks.
        val noIgnore = FakeOp(mutableMapOf(AppOpScope.PACKAGE to AppOpMode.ALLOW), accepts = { it != AppOpMode.IGNORE })
        val fallback = run(noIgnore, AppOpMode.IGNORE)
        // The outcome is a success ending at DENY, with denyFallbackAttempted set.
        assertEquals(AppOpModeChangeResult.Success(AppOpMode.ALLOW, AppOpMode.DENY), fallback.result)
        assertTrue(fallback.denyFallbackAttempted)
    }

    private companion object {
        const val PACKAGE = "com.example.camera"
        const val UID = 10123
    }
}
