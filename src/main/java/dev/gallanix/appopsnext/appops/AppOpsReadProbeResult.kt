/*
 * Holds what a read probe found: usable capabilities and notes.
 */
package dev.gallanix.appopsnext.appops

data class AppOpsReadProbeResult(
    val capabilities: Set<AppOpsReadCapability>,
    val notes: List<String>,
)
