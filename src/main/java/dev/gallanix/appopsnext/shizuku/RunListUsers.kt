/*
 * Wraps the gateway's user listing as a suspending extension that returns its result unchanged.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runListUsers(): ShellCommandResult =
    listUsers()
