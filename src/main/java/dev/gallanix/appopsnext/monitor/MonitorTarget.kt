/*
 * Pairs one package name with the op names watched for it.
 */
package dev.gallanix.appopsnext.monitor

data class MonitorTarget(
    val packageName: String,
    val operationNames: Set<String>,
)
