/*
 * Records a shell command's exit code, stdout, stderr and timeout flag, with @Parcelize generating
 * the Parcelable code.
 */
package dev.gallanix.appopsnext.appops.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShellCommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val timedOut: Boolean,
) : Parcelable
