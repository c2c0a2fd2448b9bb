/*
 * Walks the dump line by line and switches section at every line indented two spaces or less;
 * deeper lines are read by the rules of the current section. Mode callbacks are merged by callback
 * id, so a callback listed under several ops or packages becomes one watcher, kept in the order it
 * was first seen. Access callbacks are each kept as they come, with the op list from the bracket
 * line just above them. In a mode section, a line that matches nothing sets the malformed flag; in
 * an access section, such lines are skipped without a trace.
 */
package dev.gallanix.appopsnext.appops.parser

/**
 * Parses the watcher sections of `dumpsys appops --watchers`:
 * ```
 *   Op mode watchers:
 *     Op CAMERA:
 *       #0: ModeCallback{5d3c2a1 watchinguid=-1 flags=0x1 op=CAMERA from uid=1000 pid=1234}
 *   Package mode watchers:
 *     Pkg com.example.app:
 *       #0: ModeCallback{...}
 *   All op mode watchers:
 *     5d3c2a1: ModeCallback{...}
 *   All op active watchers:
 *     9f00e1 ->
 *         [CAMERA, RECORD_AUDIO]
 *         ActiveCallback{9f00e1 watchinguid=u0a123 from uid=u0a123 pid=4321}
 * ```
 * One [ModeWatcher] per callback, with every op and package it was listed under.
 */
object AppOpsWatchersParser {
    /**
     * recognized is true when any line passes AppOpsDump.isHeader. malformedModeWatchers covers
     * mode sections only, since bad access lines are dropped without setting it.
     */
    data class Result(
        val recognized: Boolean,
        val modeWatchers: List<ModeWatcher>,
        val malformedModeWatchers: Boolean,
        val accessWatchers: List<AccessWatcher>,
    )

    private enum class Section { NONE, OP_MODE, PACKAGE_MODE, ALL_MODE, ACCESS }

    /**
     * Captures the callback id, watching uid, optional op, caller uid and pid, with the uids still
     * in dump form for DumpUids; the flags value is matched but not kept.
     */
    private val modeCallback = Regex(
        """ModeCallback\{(\S+) watchinguid=(\S+) flags=0x[0-9a-fA-F]+(?: op=(\S+))? from uid=(\S+) pid=(-?\d+)\}""",
    )
    private val accessCallback = Regex("""\w+Callback\{(\S+) watchinguid=(\S+) from uid=(\S+) pid=(-?\d+)\}""")
    /**
     * Needs exactly two leading spaces; the captured word is upper-cased into an AccessWatchKind,
     * so valueOf throws unless active, started and noted each have a constant of that name.
     */
    private val accessHeader = Regex("""^ {2}All op (active|started|noted) watchers:$""")
    private val opList = Regex("""^\[(.*)]$""")

    fun parse(output: String): Result {
        val lines = output.lines()
        val recognized = lines.any(AppOpsDump::isHeader)
        val modeWatchers = LinkedHashMap<String, ModeWatcher>()
        val accessWatchers = mutableListOf<AccessWatcher>()
        var malformed = false
        var section = Section.NONE
        var accessKind: AccessWatchKind? = null
        var currentOp: String? = null
        var currentPackage: String? = null
        // Holds the ops from the latest bracket line until the callback line below it uses them.
        var pendingOps: Set<String> = emptySet()
        for (line in lines) {
            val text = line.trim()
            // The count of leading whitespace characters; section headings sit at depth two or
            // less, and their entries sit deeper.
            val depth = line.length - line.trimStart().length
            // Any shallow non-blank line ends the current section; an unknown heading maps to
            // NONE, so the lines under it are ignored. The op and package context is cleared so it
            // cannot carry into the next section.
            if (depth <= 2 && text.isNotEmpty()) {
                val accessMatch = accessHeader.matchEntire(line)
                section = when {
                    text == "Op mode watchers:" -> Section.OP_MODE
                    text == "Package mode watchers:" -> Section.PACKAGE_MODE
                    text == "All op mode watchers:" -> Section.ALL_MODE
                    accessMatch != null -> Section.ACCESS
                    else -> Section.NONE
                }
                // Null outside access sections; for example, "  All op started watchers:" gives
                // STARTED.
                accessKind = accessMatch?.let { AccessWatchKind.valueOf(it.groupValues[1].uppercase()) }
                currentOp = null
                currentPackage = null
                continue
            }
            when (section) {
                Section.NONE -> Unit
                Section.OP_MODE, Section.PACKAGE_MODE, Section.ALL_MODE -> when {
                    // Op and Pkg headings set the context that later callbacks are filed under; it
                    // lasts until the next heading of the same kind or the next section.
                    section == Section.OP_MODE && text.startsWith("Op ") && text.endsWith(":") ->
                        currentOp = text.removePrefix("Op ").removeSuffix(":")
                    section == Section.PACKAGE_MODE && text.startsWith("Pkg ") && text.endsWith(":") ->
                        currentPackage = text.removePrefix("Pkg ").removeSuffix(":")
                    // A line containing "ModeCallback{" that fails the regex, or whose uids or pid
                    // cannot be read, marks the output malformed and is dropped.
                    text.contains("ModeCallback{") -> {
                        val match = modeCallback.find(text)
                        val parsed = match?.let(::modeWatcher)
                        if (parsed == null) {
                            malformed = true
                        } else {
                            // Example: callback 5d3c2a1 listed under Op CAMERA and again under Pkg
                            // com.example.app ends up as one watcher that has CAMERA among its
                            // operations and com.example.app among its packages. Under All op mode
                            // watchers it adds neither, because both contexts are null there.
                            val known = modeWatchers[parsed.callbackId] ?: parsed
                            modeWatchers[parsed.callbackId] = known.copy(
                                operations = known.operations + listOfNotNull(currentOp),
                                packages = known.packages + listOfNotNull(currentPackage),
                            )
                        }
                    }
                    // Any other non-blank line counts as malformed, including an Op heading inside
                    // the package section.
                    text.isNotEmpty() -> malformed = true
                }
                Section.ACCESS -> {
                    val ops = opList.matchEntire(text)
                    if (ops != null) {
                        // Example: "[CAMERA, RECORD_AUDIO]" gives {CAMERA, RECORD_AUDIO}, and "[]"
                        // gives an empty set.
                        pendingOps = ops.groupValues[1].split(',').map(String::trim).filter(String::isNotEmpty).toSet()
                        continue
                    }
                    // Non-callback lines such as "9f00e1 ->" are skipped, as are callbacks with an
                    // unreadable uid or with no access kind; none of these sets the malformed
                    // flag.
                    val match = accessCallback.find(text) ?: continue
                    val watchingUid = DumpUids.parse(match.groupValues[2]) ?: continue
                    val callerUid = DumpUids.parse(match.groupValues[3]) ?: continue
                    // The callback id is not kept, so each access callback line becomes its own
                    // watcher.
                    accessWatchers += AccessWatcher(
                        kind = accessKind ?: continue,
                        operations = pendingOps,
                        watchingUid = watchingUid,
                        callerUid = callerUid,
                        callerPid = match.groupValues[4].toInt(),
                    )
                    // Cleared so that a following callback with no bracket line of its own gets no
                    // ops.
                    pendingOps = emptySet()
                }
            }
        }
        return Result(recognized, modeWatchers.values.toList(), malformed, accessWatchers)
    }

    /**
     * Returns null when a uid or the pid cannot be read; op is an empty string, not null, when the
     * callback printed no op=.
     */
    private fun modeWatcher(match: MatchResult): ModeWatcher? {
        val (id, watching, op, caller, pid) = match.destructured
        return ModeWatcher(
            callbackId = id,
            watchingUid = DumpUids.parse(watching) ?: return null,
            callerUid = DumpUids.parse(caller) ?: return null,
            callerPid = pid.toIntOrNull() ?: return null,
            reportedOperation = op,
        )
    }
}
