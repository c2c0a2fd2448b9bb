/*
 * Wraps the gateway's per-user package listing as a suspending extension; userId passes through
 * unchecked.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runListPackagesForUser(userId: Int): ShellCommandResult =
    listPackagesForUser(userId)
