package dev.gallanix.appopsnext.monitor

/** One tab-separated line a target: tag, package, ops joined by commas. Bad lines are dropped. */
object MonitorTargetsCodec {
    private const val TARGET_V1 = "T1"

    fun encode(targets: List<MonitorTarget>): String = targets.joinToString("\n") { target ->
        listOf(TARGET_V1, target.packageName, target.operationNames.joinToString(",")).joinToString("\t")
    }

    fun decode(text: String): List<MonitorTarget> = text.lines().mapNotNull { line ->
        val parts = line.split("\t")
        if (parts.size != 3 || parts[0] != TARGET_V1 || parts[1].isBlank()) return@mapNotNull null
        MonitorTarget(parts[1], parts[2].split(",").filter(String::isNotBlank).toSet())
    }
}
