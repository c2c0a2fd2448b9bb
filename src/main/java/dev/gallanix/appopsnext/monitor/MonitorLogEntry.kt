package dev.gallanix.appopsnext.monitor

/** One access the monitor recorded; [operationName] is the op's stable name. */
data class MonitorLogEntry(
    val timeMillis: Long,
    val packageName: String,
    val operationName: String,
    val allowed: Boolean,
    val uid: Int,
    val kind: AppOpAccessKind,
)
