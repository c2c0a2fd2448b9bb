/*
 * Wraps the gateway's permission query for one package as a suspending extension; packageName is
 * not validated here.
 */
package dev.gallanix.appopsnext.shizuku

import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway

suspend fun NativeDaemonGateway.runPackagePermissions(packageName: String): ShellCommandResult =
    getPackagePermissions(packageName)
