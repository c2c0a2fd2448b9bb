package dev.gallanix.appopsnext.monitor

/**
 * How the monitor treats one op of one app. [headsUp] null follows the global pop-up setting;
 * [throttleSeconds] null records every access.
 */
data class MonitorPointSettings(
    val packageName: String,
    val operationName: String,
    val headsUp: Boolean? = null,
    val outcomes: MonitorOutcomes = MonitorOutcomes.ALL,
    val backgroundOnly: Boolean = false,
    val throttleSeconds: Int? = null,
)
