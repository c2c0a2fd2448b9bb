/*
 * Builds a text backup from the template, settings, monitor and guard repositories, and reads one
 * back in two steps. preview decodes the text and computes what an import would change without
 * writing anything. Its GuardImportPlan is then passed to import along with the decoded backup,
 * and import writes only the sections that are present.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.guard.GuardRepository
import dev.gallanix.appopsnext.monitor.MonitorTargetsRepository
import dev.gallanix.appopsnext.settings.UserSettingsRepository
import dev.gallanix.appopsnext.templates.PermissionTemplateRepository
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * [packageUid] сопоставляет имени пакета его uid: правила запрета приходят
 * по имени, а пакета может не оказаться на устройстве.
 */
class AppBackupService(
    private val templateRepository: PermissionTemplateRepository,
    private val settingsRepository: UserSettingsRepository,
    private val monitorTargetsRepository: MonitorTargetsRepository,
    private val guardRepository: GuardRepository,
    private val appVersion: String,
    private val packageUid: (String) -> Int?,
) {
    /**
     * Each flow is read once with first(), so the backup is a snapshot of the values at call time.
     * The creation time is taken from nowMillis, not from a clock.
     */
    suspend fun export(nowMillis: Long): String {
        val settings = settingsRepository.settings.first()
        // Settings are copied into UserSettingsBackup field by field, so any setting left out of
        // this list is not exported.
        return AppBackupCodec.encode(
            AppBackup(
                appVersion = appVersion,
                createdMillis = nowMillis,
                templates = templateRepository.getTemplates().first(),
                settings = UserSettingsBackup(
                    hideSystemApps = settings.hideSystemApps,
                    suppressDenyFallbackNotice = settings.suppressDenyFallbackNotice,
                    suppressPermissionFlagNotice = settings.suppressPermissionFlagNotice,
                    autoApplyNewAppTemplate = settings.autoApplyNewAppTemplate,
                    instantNewAppRules = settings.instantNewAppRules,
                    monitorHeadsUp = settings.monitorHeadsUp,
                    suppressBatteryNotice = settings.suppressBatteryNotice,
                    showAllMonitorOperations = settings.showAllMonitorOperations,
                    suppressAllOperationsWarning = settings.suppressAllOperationsWarning,
                    saveIndividualHistory = settings.saveIndividualHistory,
                    savedHistoryOperations = settings.savedHistoryOperations,
                    appSortOrder = settings.appSortOrder,
                ),
                monitorTargets = monitorTargetsRepository.getTargets().first(),
                monitorPoints = monitorTargetsRepository.getPointSettings().first(),
                guard = GuardBackup(
                    mode = guardRepository.mode.first(),
                    rules = guardRepository.rules.first(),
                ),
            ),
        )
    }

    /**
     * Ничего не пишет: только разбирает копию и считает, что будет
     * импортировано.
     */
    suspend fun preview(text: String): BackupPreview {
        val backup = AppBackupCodec.decode(text)
        // A section missing from the backup leaves its preview field null rather than zero, so
        // callers can tell "not included" apart from "empty".
        return BackupPreview(
            backup = backup,
            templates = backup.templates?.let {
                // newId supplies a fresh random UUID whenever the merge asks for one, so two
                // previews of the same text can produce different ids.
                TemplateImportMerge.merge(
                    current = templateRepository.getTemplates().first(),
                    imported = it,
                    newId = { UUID.randomUUID().toString() },
                )
            },
            monitorAppCount = backup.monitorTargets?.size,
            monitorPointCount = backup.monitorPoints?.size,
            guard = backup.guard?.let(::planGuardImport),
        )
    }

    /**
     * Правила для пакетов, которых нет на устройстве, отбрасываются; их число
     * попадает в план.
     */
    private fun planGuardImport(guard: GuardBackup): GuardImportPlan {
        // A rule is kept only if packageUid finds its package, and its stored uid is replaced by
        // the one found. For example, five rules with two packages missing give three kept rules
        // and skipped = 2.
        val kept = guard.rules.mapNotNull { rule -> packageUid(rule.packageName)?.let { rule.copy(uid = it) } }
        return GuardImportPlan(
            backup = guard.copy(rules = kept),
            skipped = guard.rules.size - kept.size,
        )
    }

    /** Применяет только то, что есть в копии: отсутствующие разделы не трогаются. */
    suspend fun import(backup: AppBackup, guard: GuardImportPlan?) {
        backup.templates?.let { templateRepository.importTemplates(it) }
        backup.settings?.let { settingsRepository.applyBackup(it) }
        // The monitor data is replaced when either list is present; the other list may be passed
        // as null.
        if (backup.monitorTargets != null || backup.monitorPoints != null) {
            monitorTargetsRepository.replace(
                targets = backup.monitorTargets,
                points = backup.monitorPoints,
            )
        }
        // Guard rules come from the plan, not from backup.guard, so they carry the uids resolved
        // at preview time. A null plan leaves the guard state untouched.
        guard?.let { planned ->
            guardRepository.import(planned.backup.mode, planned.backup.rules)
        }
    }
}
