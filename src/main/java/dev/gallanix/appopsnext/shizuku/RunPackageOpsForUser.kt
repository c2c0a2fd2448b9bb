/*
 * Wraps the gateway's per-user package ops query; userId and packageName pass through unchecked,
 * in the same order.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runPackageOpsForUser(userId: Int, packageName: String): ShellCommandResult =
    getPackageOpsForUser(userId, packageName)
