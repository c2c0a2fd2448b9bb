package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

/** Stable identity: the same op on the same package for the same scope is one rule. */
data class GuardRule(
    val packageName: String,
    val uid: Int,
    val stableOperationName: String,
    val scope: AppOpScope,
    val expectedMode: AppOpMode,
    val autoRestore: Boolean,
) {
    /**
     * uid, expectedMode and autoRestore are left out, so changing a rule's mode or restore flag
     * keeps its id.
     */
    val id: String get() = ruleId(packageName, stableOperationName, scope)

    companion object {
        // Reordering these fields changes every id already built.
        fun ruleId(packageName: String, stableOperationName: String, scope: AppOpScope): String =
            "$packageName|$stableOperationName|${scope.name}"
    }
}
