/*
 * Serialises named, versioned sections of text lines into one line-based document and parses it
 * back. encode writes a header line, then, for each section, a "@section name version" line, its
 * lines and an "@end" line. decode walks the same layout as a small state machine and rejects
 * anything it cannot place.
 */
package dev.gallanix.appopsnext.backup

/**
 * Текстовый контейнер резервной копии: заголовок с версией формата и
 * разделы, у каждого из которых своя версия.
 */
object BackupContainer {
    /** Версия формата контейнера. */
    const val FORMAT_VERSION = 1

    fun encode(sections: List<BackupSection>): String = buildString {
        append(HEADER).append(' ').append(FORMAT_VERSION).append('\n')
        for (section in sections) {
            append(SECTION).append(' ').append(section.name).append(' ')
                .append(section.version).append('\n')
            // A content line such as "@end" is written as "@@end", so decode cannot mistake it for
            // a marker.
            for (line in section.lines) {
                // Строки, начинающиеся с маркера, экранируются вторым маркером.
                val escaped = if (line.startsWith(MARK)) MARK + line else line
                append(escaped).append('\n')
            }
            append(END).append('\n')
        }
    }

    fun decode(text: String): List<BackupSection> {
        // A leading byte order mark and Windows line endings are removed first. A trailing newline
        // yields a final empty line, which the loop skips as blank.
        val lines = text.removePrefix(BYTE_ORDER_MARK.toString())
            .lines()
            .map { it.removeSuffix("\r") }

        val header = lines.firstOrNull()?.trim().orEmpty().split(' ')
        if (header.firstOrNull() != HEADER) throw BackupFormatException(BackupProblem.FOREIGN)
        val formatVersion = header.getOrNull(1)?.toIntOrNull()
            ?: throw BackupFormatException(BackupProblem.CORRUPT)
        // Older and equal format versions are accepted; only a higher number is rejected.
        if (formatVersion > FORMAT_VERSION) {
            throw BackupFormatException(BackupProblem.NEWER_FORMAT)
        }

        val sections = mutableListOf<BackupSection>()
        var current: Triple<String, Int, MutableList<String>>? = null

        for (line in lines.drop(1)) {
            if (current == null) {
                if (line.isBlank()) continue
                // Between sections, a header needs exactly three tokens, a version of at least 1
                // and a name not seen before.
                val parts = line.trim().split(' ').filter { it.isNotEmpty() }
                val name = parts.getOrNull(1)
                val version = parts.getOrNull(2)?.toIntOrNull()
                if (parts.size != 3 || parts[0] != SECTION || name == null ||
                    version == null || version < 1 ||
                    sections.any { it.name == name }
                ) {
                    throw BackupFormatException(BackupProblem.CORRUPT)
                }
                current = Triple(name, version, mutableListOf())
                continue
            }
            when {
                line == END -> {
                    sections += BackupSection(current.first, current.second, current.third)
                    current = null
                }
                // Inside a section, "@@" lines lose one "@", any other "@" line is corrupt, and
                // blank lines are kept as content.
                line.startsWith("@@") -> current.third += line.removePrefix(MARK)
                line.startsWith(MARK) -> throw BackupFormatException(BackupProblem.CORRUPT)
                else -> current.third += line
            }
        }

        // Оборванный файл не превращается в молчаливый частичный импорт.
        if (current != null) throw BackupFormatException(BackupProblem.CORRUPT)
        return sections
    }

    private const val HEADER = "APP_OPS_NEXT_BACKUP"
    private const val SECTION = "@section"
    private const val END = "@end"
    private const val MARK = "@"
    private val BYTE_ORDER_MARK = '\uFEFF'
}
