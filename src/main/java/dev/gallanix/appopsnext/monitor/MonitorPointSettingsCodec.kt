package dev.gallanix.appopsnext.monitor

/**
 * One tab-separated line a point: tag, package, op, heads-up, outcomes, background only and
 * throttle, with "-" for a null value. Bad lines are dropped.
 */
object MonitorPointSettingsCodec {
    private const val POINT_V1 = "P1"
    private const val NONE = "-"

    fun encode(points: List<MonitorPointSettings>): String = points.joinToString("\n") { point ->
        listOf(
            POINT_V1,
            point.packageName,
            point.operationName,
            point.headsUp?.toString() ?: NONE,
            point.outcomes.name,
            point.backgroundOnly.toString(),
            point.throttleSeconds?.toString() ?: NONE,
        ).joinToString("\t")
    }

    fun decode(text: String): List<MonitorPointSettings> = text.lines().mapNotNull { line ->
        val parts = line.split("\t")
        if (parts.size != 7 || parts[0] != POINT_V1) return@mapNotNull null
        MonitorPointSettings(
            packageName = parts[1].takeIf { it.isNotBlank() } ?: return@mapNotNull null,
            operationName = parts[2].takeIf { it.isNotBlank() } ?: return@mapNotNull null,
            headsUp = if (parts[3] == NONE) null else parts[3].toBooleanStrictOrNull() ?: return@mapNotNull null,
            outcomes = MonitorOutcomes.entries.firstOrNull { it.name == parts[4] } ?: return@mapNotNull null,
            backgroundOnly = parts[5].toBooleanStrictOrNull() ?: return@mapNotNull null,
            throttleSeconds = if (parts[6] == NONE) null else parts[6].toIntOrNull() ?: return@mapNotNull null,
        )
    }
}
