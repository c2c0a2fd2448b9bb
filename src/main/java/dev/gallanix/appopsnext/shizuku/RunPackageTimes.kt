/*
 * Wraps the gateway's package-times query, taking no arguments and returning its result unchanged.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runPackageTimes(): ShellCommandResult =
    getPackageTimes()
