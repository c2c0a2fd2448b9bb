/*
 * Wraps the gateway's uid-states query, which is keyed by packageName rather than a uid, as a
 * suspending extension.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runUidStates(packageName: String): ShellCommandResult =
    getUidStates(packageName)
