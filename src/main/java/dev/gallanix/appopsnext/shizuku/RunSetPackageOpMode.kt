/*
 * Wraps the gateway's op-mode setter as a suspending extension.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

/**
 * Arguments pass through in declared order, and mode is not converted here.
 */
suspend fun NativeDaemonGateway.runSetPackageOpMode(
    packageName: String,
    operationName: String,
    mode: AppOpMode,
): ShellCommandResult = setPackageOpMode(packageName, operationName, mode)
