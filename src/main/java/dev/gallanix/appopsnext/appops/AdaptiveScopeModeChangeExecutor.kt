package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsRestorationStatus
import java.util.concurrent.CancellationException

/**
 * Changes one op's mode safely: read the original, apply, read back, and put the original back
 * when the requested mode did not stick.
 *
 * A package-scope change that a uid-wide mode would mask moves to the uid scope when the uid
 * holds this package alone; with a shared uid it is refused. When the platform puts another mode
 * back, an op backed by a runtime permission gets the REVOKED_COMPAT flag and one more try, and
 * IGNORE falls back to DENY.
 */
class AdaptiveScopeModeChangeExecutor(
    private val writeMemory: RevokedCompatWriteMemory,
    private val packagesForUid: (Int) -> List<String>,
) {
    data class Outcome(
        val result: AppOpModeChangeResult,
        val scope: AppOpScope,
        val denyFallbackAttempted: Boolean = false,
        /** A REVOKED_COMPAT flag was written or cleared during the change. */
        val permissionFlagApplied: Boolean = false,
    )

    suspend fun execute(
        packageName: String,
        uid: Int,
        preferredScope: AppOpScope,
        requestedMode: AppOpMode,
        readMode: suspend (AppOpScope) -> AppOpMode?,
        applyRevokedCompat: RevokedCompatRetry,
        applyMode: suspend (AppOpScope) -> AppOpsRepository.ModeWrite,
    ): Outcome {
        var scope = preferredScope
        var original = readMode(scope)
            ?: return Outcome(failure(AppOpModeChangePhase.READ_ORIGINAL, null, null), scope)
        if (scope == AppOpScope.PACKAGE) {
            val uidMode = readMode(AppOpScope.UID)
                ?: return Outcome(failure(AppOpModeChangePhase.CHECK_ORIGINAL, original, null), scope)
            if (uidMode != AppOpMode.DEFAULT && uidMode != requestedMode) {
                // The uid-wide mode wins over any package mode, so the package write would change
                // nothing the system acts on.
                if (packagesForUid(uid).any { it != packageName }) {
                    return Outcome(failure(AppOpModeChangePhase.CHECK_ORIGINAL, original, uidMode), scope)
                }
                scope = AppOpScope.UID
                original = uidMode
            }
        }
        if (original == requestedMode) return Outcome(AppOpModeChangeResult.Success(original, requestedMode), scope)

        val operation = applyRevokedCompat.stableOperationName
        var flagApplied = false
        val permissive = requestedMode != AppOpMode.IGNORE && requestedMode != AppOpMode.DENY
        if (permissive && writeMemory.contains(uid, packageName, operation)) {
            // A flag this app set earlier would keep the permission revoked; clear it first.
            if (attempt { applyRevokedCompat(scope) }) {
                writeMemory.forget(uid, packageName, operation)
                flagApplied = true
            }
        }

        val write = try {
            applyMode(scope)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
        if (write == null || !write.succeeded) {
            val observed = readMode(scope)
            if (observed == original) {
                return Outcome(failure(AppOpModeChangePhase.APPLY_REQUESTED, original, observed), scope, false, flagApplied)
            }
            val result = write?.let { restore(it, AppOpModeChangePhase.APPLY_REQUESTED, original, observed, readMode, scope) }
                ?: AppOpModeChangeResult.Failure(
                    AppOpModeChangePhase.RESTORE_ORIGINAL,
                    original,
                    observed,
                    AppOpsRestorationStatus.FAILED,
                )
            return Outcome(result, scope, false, flagApplied)
        }

        var observed = readMode(scope)
        // The platform drops a uid-wide mode set to the op's default, which the package read names.
        if (observed == requestedMode ||
            scope == AppOpScope.UID && observed == AppOpMode.DEFAULT && readMode(AppOpScope.PACKAGE) == requestedMode
        ) {
            return Outcome(AppOpModeChangeResult.Success(original, requestedMode), scope, false, flagApplied)
        }
        if (applyRevokedCompat.permission != null && attempt { applyRevokedCompat(scope) }) {
            flagApplied = true
            if (permissive) writeMemory.forget(uid, packageName, operation)
            else writeMemory.remember(uid, packageName, operation)
            observed = readMode(scope)
            if (observed == requestedMode) {
                return Outcome(AppOpModeChangeResult.Success(original, requestedMode), scope, false, true)
            }
        }
        var denyFallbackAttempted = false
        if (requestedMode == AppOpMode.IGNORE) {
            denyFallbackAttempted = true
            if (attempt { write.rewrite(AppOpMode.DENY) }) {
                observed = readMode(scope)
                if (observed == AppOpMode.DENY) {
                    return Outcome(AppOpModeChangeResult.Success(original, AppOpMode.DENY), scope, true, flagApplied)
                }
            }
        }
        val result = restore(write, AppOpModeChangePhase.VERIFY_REQUESTED, original, observed, readMode, scope)
        return Outcome(result, scope, denyFallbackAttempted, flagApplied)
    }

    /** Writes [original] back and reads it again; the failure names where it went wrong. */
    private suspend fun restore(
        write: AppOpsRepository.ModeWrite,
        phase: AppOpModeChangePhase,
        original: AppOpMode,
        observed: AppOpMode?,
        readMode: suspend (AppOpScope) -> AppOpMode?,
        scope: AppOpScope,
    ): AppOpModeChangeResult.Failure {
        if (!attempt { write.rewrite(original) }) {
            return AppOpModeChangeResult.Failure(
                AppOpModeChangePhase.RESTORE_ORIGINAL,
                original,
                observed,
                AppOpsRestorationStatus.FAILED,
            )
        }
        val restored = readMode(scope)
        if (restored != original) {
            return AppOpModeChangeResult.Failure(
                AppOpModeChangePhase.VERIFY_RESTORED,
                original,
                restored,
                AppOpsRestorationStatus.FAILED,
            )
        }
        return AppOpModeChangeResult.Failure(phase, original, observed, AppOpsRestorationStatus.SUCCEEDED)
    }

    private fun failure(phase: AppOpModeChangePhase, original: AppOpMode?, observed: AppOpMode?) =
        AppOpModeChangeResult.Failure(phase, original, observed, AppOpsRestorationStatus.NOT_REQUIRED)

    /** A write that throws counts as not done. */
    private suspend fun attempt(write: suspend () -> Boolean): Boolean = try {
        write()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        false
    }
}
