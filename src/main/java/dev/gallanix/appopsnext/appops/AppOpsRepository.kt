package dev.gallanix.appopsnext.appops

import android.os.RemoteException
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsReadFailureReason
import dev.gallanix.appopsnext.appops.model.AppOpsReadState
import dev.gallanix.appopsnext.appops.model.PackageOpsLoadResult
import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.appops.parser.AppOpsGetParser
import dev.gallanix.appopsnext.appops.parser.OpStates
import dev.gallanix.appopsnext.appops.parser.OpStatesParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads and writes app-op modes. Reads go over the binder where [structured] has the capability
 * enabled and otherwise through the privileged commands of [gateway]; writes always use the
 * commands, one transaction at a time.
 */
class AppOpsRepository(
    private val gateway: PrivilegedAppOpsGateway,
    private val structured: StructuredAppOpsReads,
) {
    private val writeMutex = Mutex()
    private val mutableReadState = MutableStateFlow<AppOpsReadState>(AppOpsReadState.Idle)

    /** Outcome of the latest [loadPackageOps]. */
    val readState: StateFlow<AppOpsReadState> = mutableReadState.asStateFlow()

    suspend fun loadPackageOps(packageName: String, uid: Int, userId: Int? = null): PackageOpsLoadResult {
        mutableReadState.value = AppOpsReadState.Reading
        val result = structured.packageOps(packageName, uid, userId)?.let { PackageOpsLoadResult.Success(it) }
            ?: readPackageOpsText(packageName, uid, userId)
        mutableReadState.value = when (result) {
            is PackageOpsLoadResult.Success -> AppOpsReadState.Success(packageName, result.snapshot.entries.size)
            is PackageOpsLoadResult.Failure -> AppOpsReadState.Failure(result.reason)
        }
        return result
    }

    /** `cmd appops get`; [uid] tells the uid-wide entries apart when there are several. */
    suspend fun readPackageOpsText(packageName: String, uid: Int, userId: Int? = null): PackageOpsLoadResult {
        val output = when (val read = text { gateway.getPackageOps(packageName, userId) }) {
            is TextRead.Output -> read.text
            is TextRead.Failed -> return PackageOpsLoadResult.Failure(read.reason)
        }
        var uidEntryCount = 1
        if (AppOpsGetParser.hasUidEntries(output)) {
            uidEntryCount = when (val read = text { gateway.getUidOps(uid) }) {
                is TextRead.Output -> AppOpsGetParser.parse(packageName, read.text)?.entries?.size
                    ?: return PackageOpsLoadResult.Failure(AppOpsReadFailureReason.COMMAND_FAILED)
                is TextRead.Failed -> return PackageOpsLoadResult.Failure(read.reason)
            }
        }
        val snapshot = AppOpsGetParser.parse(packageName, output, uidEntryCount)
            ?: return PackageOpsLoadResult.Failure(AppOpsReadFailureReason.COMMAND_FAILED)
        return PackageOpsLoadResult.Success(snapshot)
    }

    /**
     * The mode stored at [scope]: with none stored, the op's default for a package and DEFAULT
     * for a uid (no uid-wide mode); null when it cannot be read.
     */
    suspend fun readMode(
        packageName: String,
        operation: AppOpIdentifier,
        scope: AppOpScope,
        userId: Int? = null,
    ): AppOpMode? {
        structured.mode(packageName, operation.shellName, scope, userId)?.let { return it }
        val read = text { gateway.getPackageOp(packageName, operation.shellName, userId) }
        val output = (read as? TextRead.Output)?.text ?: return null
        // With one op asked for, at most one uid-wide line is printed, and it carries the prefix.
        val entries = AppOpsGetParser.parse(packageName, output)?.entries ?: return null
        val entry = entries.firstOrNull { it.name == operation.shellName && it.scope == scope }
        if (entry != null) return AppOpMode.fromShellValue(entry.mode)
        // The platform drops a package mode set to the op's default and then names that default.
        if (scope == AppOpScope.PACKAGE) {
            output.lineSequence().firstOrNull { it.startsWith(DEFAULT_MODE) }
                ?.let { return AppOpMode.fromShellValue(it.removePrefix(DEFAULT_MODE)) }
        }
        return AppOpMode.DEFAULT
    }

    /** One op's modes for the apps of [userId]; null when they cannot be read. */
    suspend fun opStates(operationName: String, userId: Int, uids: Collection<Int>): OpStates? =
        structured.opStates(operationName, userId, uids) ?: readOpStatesText(operationName, userId)

    /** `dumpsys appops --op`. */
    suspend fun readOpStatesText(operationName: String, userId: Int): OpStates? {
        val shellName = AppOpNames.shellName(operationName)
        val read = text { gateway.getOpStates(shellName) }
        return (read as? TextRead.Output)?.let { OpStatesParser.parse(it.text, shellName, userId) }
    }

    /** Runs [block] with writes serialised against every other transaction. */
    suspend fun <T> withWriteTransaction(block: suspend (WriteTransaction) -> T): T =
        writeMutex.withLock { block(WriteTransaction()) }

    inner class WriteTransaction internal constructor() {
        /** Sets [mode]; the returned write can put another mode on the same target. */
        suspend fun applyMode(
            packageName: String,
            operation: AppOpIdentifier,
            scope: AppOpScope,
            mode: AppOpMode,
            userId: Int? = null,
        ): ModeWrite {
            val write: suspend (AppOpMode) -> Boolean = { next ->
                succeeded(
                    when (scope) {
                        AppOpScope.PACKAGE -> gateway.setPackageOpMode(packageName, operation.shellName, next, userId)
                        // The uid is named through its package.
                        AppOpScope.UID -> gateway.setUidOpMode(packageName, operation.shellName, next, userId)
                    },
                )
            }
            return ModeWrite(write(mode), write)
        }

        /**
         * Sets REVOKED_COMPAT on the op's runtime permission for a restrictive
         * [intendedMode] (clears it otherwise), then writes that mode again at [scope].
         * False when the op has no runtime permission or a write failed.
         */
        suspend fun applyRevokedCompat(
            packageName: String,
            uid: Int,
            operation: AppOpIdentifier,
            scope: AppOpScope,
            intendedMode: AppOpMode,
        ): Boolean {
            val permission = AppOpRuntimePermissionCatalog.requiredPermission(operation.shellName) ?: return false
            val revoke = intendedMode == AppOpMode.IGNORE || intendedMode == AppOpMode.DENY
            if (!succeeded(gateway.setRevokedCompat(uid, packageName, permission, revoke))) return false
            return applyMode(packageName, operation, scope, intendedMode, UserUids.userIdOf(uid)).succeeded
        }
    }

    /** One write target (package or uid, op, scope) and whether the write to it went through. */
    class ModeWrite internal constructor(
        val succeeded: Boolean,
        private val writer: suspend (AppOpMode) -> Boolean,
    ) {
        /** Writes [mode] to the same target. */
        suspend fun rewrite(mode: AppOpMode): Boolean = writer(mode)
    }

    private sealed interface TextRead {
        data class Output(val text: String) : TextRead
        data class Failed(val reason: AppOpsReadFailureReason) : TextRead
    }

    private suspend fun text(command: suspend () -> ShellCommandResult): TextRead {
        val result = try {
            command()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: PrivilegedBackendUnavailableException) {
            return TextRead.Failed(AppOpsReadFailureReason.BACKEND_UNAVAILABLE)
        } catch (_: RemoteException) {
            return TextRead.Failed(AppOpsReadFailureReason.DISCONNECTED)
        } catch (_: Exception) {
            return TextRead.Failed(AppOpsReadFailureReason.COMMAND_FAILED)
        }
        return when {
            result.timedOut -> TextRead.Failed(AppOpsReadFailureReason.COMMAND_TIMED_OUT)
            result.exitCode != 0 -> TextRead.Failed(AppOpsReadFailureReason.COMMAND_FAILED)
            else -> TextRead.Output(result.stdout)
        }
    }

    private fun succeeded(result: ShellCommandResult) = !result.timedOut && result.exitCode == 0

    private companion object {
        const val DEFAULT_MODE = "Default mode: "
    }
}
