/*
 * Wraps the gateway's per-uid ops query; uid passes through unchecked and the result returns
 * unchanged.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runUidOps(uid: Int): ShellCommandResult =
    getUidOps(uid)
