/*
 * Converts between the in-memory AppBackup and the text of a sectioned backup. On export, encode
 * builds one BackupSection per non-null part, reusing the domain codecs' output as body lines, and
 * hands the list to BackupContainer. On import, decode walks the container's sections in order and
 * folds each one into an immutable AppBackup through copy. The about and guard bodies are read
 * with the keyValues helper, while the reused codecs get their lines rejoined with newlines.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.guard.GuardCodec
import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.monitor.MonitorPointSettingsCodec
import dev.gallanix.appopsnext.monitor.MonitorTargetsCodec
import dev.gallanix.appopsnext.templates.PermissionTemplateCodec
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

/**
 * AppOps Next の全体バックアップを [BackupContainer] のセクションで構成する。
 *
 * 既存のドメイン codec（テンプレート・監視対象・監視ポイント）の出力を本文として再利用し、
 * ここでは空行を除いた行リストにして [BackupSection] に流し込む。復元時は行を改行で連結して
 * 各 codec の decode に渡す。`about` と `guard` の mode は自前の `key=value` 行で書く。
 *
 * セクションの版が [VERSION] より新しいもの、および未知のセクション名は
 * [AppBackup.skippedSections] に積んで読み飛ばす。復元後に有効内容が無ければ
 * [BackupProblem.NOTHING_TO_IMPORT] で拒否する。
 */
object AppBackupCodec {

    /** 全体バックアップフォーマットの現世代（セクション `version=` の既定）。 */
    private const val VERSION = 1

    /**
     * decode matches section names exactly, so renaming one of these makes sections in existing
     * backups go to skippedSections.
     */
    private const val ABOUT = "about"
    private const val TEMPLATES = "templates"
    private const val SETTINGS = "settings"
    private const val MONITOR_TARGETS = "monitor_targets"
    private const val MONITOR_POINTS = "monitor_points"
    private const val GUARD = "guard"
    private const val GUARD_MODE = "mode"

    // about セクション本文の鍵
    private const val CREATED = "created"
    private const val APP = "app"

    /**
     * The about section is added even when both of its fields are null, giving an empty body;
     * every other section is added only when its value is non-null.
     */
    fun encode(backup: AppBackup): String {
        val sections = buildList {
            add(
                BackupSection(
                    ABOUT,
                    VERSION,
                    buildList {
                        backup.appVersion?.let { add("$APP=$it") }
                        backup.createdMillis?.let { add("$CREATED=$it") }
                    },
                ),
            )
            backup.templates?.let { add(BackupSection(TEMPLATES, VERSION, bodyLines(PermissionTemplateCodec.encode(it)))) }
            backup.settings?.let { add(BackupSection(SETTINGS, VERSION, SettingsLines.encode(it))) }
            backup.monitorTargets?.let { add(BackupSection(MONITOR_TARGETS, VERSION, bodyLines(MonitorTargetsCodec.encode(it)))) }
            backup.monitorPoints?.let { add(BackupSection(MONITOR_POINTS, VERSION, bodyLines(MonitorPointSettingsCodec.encode(it)))) }
            backup.guard?.let {
                add(
                    BackupSection(
                        GUARD,
                        VERSION,
                        buildList {
                            // The mode is written as its enum name, and decodeGuard looks it up by
                            // that name, so renaming a GuardMode entry makes the restored mode
                            // null.
                            it.mode?.let { mode -> add("$GUARD_MODE=${mode.name}") }
                            // decodeGuard keeps only lines without '=' as rules, so any rule whose
                            // encoded form contains '=' would be lost on restore.
                            it.rules.forEach { rule -> add(GuardCodec.encodeRule(rule)) }
                        },
                    ),
                )
            }
        }
        return BackupContainer.encode(sections)
    }

    /**
     * [text] を復元する。版が新しすぎるセクションと未知のセクション名は
     * [AppBackup.skippedSections] に積んで読み飛ばす。有効内容が無ければ
     * [BackupProblem.NOTHING_TO_IMPORT] の [BackupFormatException] を投げる。
     */
    fun decode(text: String): AppBackup {
        // Each section replaces its own field through copy, so if a section name appears twice,
        // the later one wins.
        var backup = AppBackup()
        val unknown = mutableListOf<String>()
        for (section in BackupContainer.decode(text)) {
            // The version check runs before the name check. For example, a "templates" section
            // with version=2 is skipped and recorded even though its name is known.
            if (section.version > VERSION) {
                // 未来の版はこの端末の codec では正しく読めないため捨てる（既存設定を壊さない）。
                unknown += section.name
                continue
            }
            backup = when (section.name) {
                ABOUT -> {
                    // Malformed values do not fail the import: a blank app value becomes null, and
                    // a created value such as "abc" makes toLongOrNull return null.
                    val map = section.lines.keyValues()
                    backup.copy(
                        appVersion = map[APP]?.takeIf { it.isNotBlank() },
                        createdMillis = map[CREATED]?.toLongOrNull(),
                    )
                }
                TEMPLATES -> backup.copy(templates = decodeTemplates(section.lines))
                SETTINGS -> backup.copy(settings = SettingsLines.decode(section.lines))
                MONITOR_TARGETS -> backup.copy(
                    monitorTargets = MonitorTargetsCodec.decode(section.lines.joinToString("\n")),
                )
                MONITOR_POINTS -> backup.copy(
                    monitorPoints = MonitorPointSettingsCodec.decode(section.lines.joinToString("\n")),
                )
                GUARD -> backup.copy(guard = decodeGuard(section.lines))
                else -> {
                    // 未知のセクション名。捨てるが名前は記録する。
                    unknown += section.name
                    backup
                }
            }
        }
        // Skipped names keep the order they appeared in, and duplicates are kept.
        backup = backup.copy(skippedSections = unknown)
        // 有効内容が無い（空のファイル等）なら、既存設定を初期化するような上書きを起こさない。
        if (!backup.hasContent) throw BackupFormatException(BackupProblem.NOTHING_TO_IMPORT)
        return backup
    }

    /**
     * テンプレート本文をリストへ復元する。先頭行がテンプレート形式のタグでなければ
     * （空の本文を含め）[BackupProblem.CORRUPT] として拒否する。
     */
    private fun decodeTemplates(lines: List<String>): List<PermissionTemplate> {
        val firstLine = lines.firstOrNull() ?: ""
        if (firstLine != PermissionTemplateCodec.HEADER) {
            throw BackupFormatException(BackupProblem.CORRUPT)
        }
        // The join uses the same newline that bodyLines split on, but blank lines removed during
        // encode are not put back.
        return PermissionTemplateCodec.decode(lines.joinToString("\n"))
    }

    private fun decodeGuard(lines: List<String>): GuardBackup {
        val map = lines.keyValues()
        // An unrecognised mode name yields null instead of an error, so the rules are still
        // restored.
        val mode = map[GUARD_MODE]?.let { name -> GuardMode.entries.find { it.name == name } }
        // `=` を含まない行をルール形式として読む。未知形式は GuardCodec が null にして捨てる。
        val rules = lines
            .filter { !it.contains('=') }
            .mapNotNull { GuardCodec.decodeRule(it) }
        return GuardBackup(mode, rules)
    }

    /** 再利用 codec が生成する本文を行に分け、空行を除いたリスト。 */
    private fun bodyLines(text: String): List<String> = text.lines().filter { it.isNotEmpty() }
}
