package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.ShellCommandResult

/**
 * The privileged commands, whichever backend runs them. Each call returns the command's result;
 * it throws when no backend is connected or the backend gives no result. A null [userId] means
 * the user the command defaults to.
 */
interface PrivilegedAppOpsGateway {
    suspend fun listUsers(): ShellCommandResult
    suspend fun listPackagesForUser(userId: Int): ShellCommandResult
    suspend fun getPackageTimes(): ShellCommandResult
    suspend fun getPackageOps(packageName: String, userId: Int? = null): ShellCommandResult
    suspend fun getPackageOp(packageName: String, operationName: String, userId: Int? = null): ShellCommandResult
    suspend fun getUidOps(uid: Int): ShellCommandResult
    suspend fun setPackageOpMode(
        packageName: String,
        operationName: String,
        mode: AppOpMode,
        userId: Int? = null,
    ): ShellCommandResult

    /** [uid] is a uid number or a package name whose uid is meant. */
    suspend fun setUidOpMode(uid: String, operationName: String, mode: AppOpMode, userId: Int? = null): ShellCommandResult
    suspend fun getOpStates(operations: String): ShellCommandResult
    suspend fun getWatchers(): ShellCommandResult
    suspend fun getHistory(args: String): ShellCommandResult
    suspend fun getUidStates(packageName: String): ShellCommandResult
    suspend fun getPackagePermissions(packageName: String): ShellCommandResult
    suspend fun setRevokedCompat(uid: Int, packageName: String, permission: String, revoke: Boolean): ShellCommandResult
}

/** Thrown by a [PrivilegedAppOpsGateway] call when no backend is connected. */
class PrivilegedBackendUnavailableException(message: String) : IllegalStateException(message)
