/*
 * Holds one probe result: build key, capability set, probe time and notes.
 */
package dev.gallanix.appopsnext.appops

data class StoredReadProbe(
    val buildKey: String,
    val capabilities: Set<AppOpsReadCapability>,
    val probedAtMillis: Long,
    val notes: List<String>,
)
