/*
 * Wraps the gateway's watchers query as an argument-free suspending extension that returns its
 * result unchanged.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runWatchers(): ShellCommandResult =
    getWatchers()
