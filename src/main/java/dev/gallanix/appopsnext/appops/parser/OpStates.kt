/*
 * Resolves the effective mode of an operation for a uid and package from uid-wide and per-package
 * mode tables, tagging the result with the scope it came from.
 */
package dev.gallanix.appopsnext.appops.parser

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

data class OpStates(
    val uidModes: Map<Int, String>,
    val packageModes: Map<Pair<Int, String>, String>,
) {
    // A uid-wide mode takes precedence over the per-package mode.
    fun effective(uid: Int, packageName: String): EffectiveOpState {
        uidModes[uid]?.let { mode ->
            val state = effective(mode, AppOpScope.UID)
            if (state != null) return state
        }

        // A package with no recorded entry falls back to the default mode's shell string and is
        // reported as package scope.
        val mode = packageModes[uid to packageName] ?: AppOpMode.DEFAULT.shellValue
        return effective(mode, AppOpScope.PACKAGE)
    }

    private fun effective(rawMode: String, scope: AppOpScope): EffectiveOpState {
        val mode = AppOpMode.fromShellValue(rawMode)
        return EffectiveOpState(mode, scope, rawMode)
    }
}
