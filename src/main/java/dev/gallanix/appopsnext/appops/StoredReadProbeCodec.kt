/*
 * Turns a StoredReadProbe into newline-separated text and back: version tag, build key,
 * comma-joined capability names, timestamp, then one line per note.
 */
package dev.gallanix.appopsnext.appops

internal object StoredReadProbeCodec {
    private const val VERSION = "v1"

    fun encode(probe: StoredReadProbe): String {
        val header = listOf(
            VERSION,
            probe.buildKey.replace('\n', ' '),
            probe.capabilities.joinToString(",") { it.name },
            probe.probedAtMillis.toString(),
        )
        // Newlines become spaces so no field spills into the next line.
        return (header + probe.notes.map { it.replace('\n', ' ') }).joinToString("\n")
    }

    fun decode(value: String?): StoredReadProbe? {
        if (value == null) return null
        val lines = value.split('\n')
        if (lines.size < 4 || lines[0] != VERSION) return null
        // An empty set encodes as an empty line, which filtering turns back into no names; any
        // unknown name makes decode return null.
        val capabilities = lines[2]
            .split(',')
            .filter(String::isNotEmpty)
            .map { name -> AppOpsReadCapability.entries.firstOrNull { it.name == name } ?: return null }
        return StoredReadProbe(
            buildKey = lines[1],
            capabilities = capabilities.toSet(),
            probedAtMillis = lines[3].toLongOrNull() ?: return null,
            notes = lines.drop(4),
        )
    }
}
