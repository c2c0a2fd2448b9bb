package dev.gallanix.appopsnext.guard

import dev.gallanix.appopsnext.appops.model.AppOpNames

/** True when any rule covers this package and operation, compared by stable operation name. */
fun List<GuardRule>.guards(packageName: String, operationName: String): Boolean {
    // Both sides are compared in stable form, so callers may pass other accepted spellings.
    val stable = AppOpNames.stableName(operationName)
    return any { it.packageName == packageName && it.stableOperationName == stable }
}
