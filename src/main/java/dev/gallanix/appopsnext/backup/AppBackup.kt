/*
 * Holds one backup's sections, each of which may be null, plus its version, creation time and the
 * names of skipped sections.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.monitor.MonitorPointSettings
import dev.gallanix.appopsnext.monitor.MonitorTarget
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

data class AppBackup(
    val appVersion: String? = null,
    val createdMillis: Long? = null,

    val templates: List<PermissionTemplate>? = null,
    val settings: UserSettingsBackup? = null,
    val monitorTargets: List<MonitorTarget>? = null,
    val monitorPoints: List<MonitorPointSettings>? = null,
    val guard: GuardBackup? = null,

    val skippedSections: List<String> = emptyList(),
) {
    /**
     * True if any section is non-null; version, creation time and skippedSections alone give
     * false.
     */
    val hasContent: Boolean
        get() = templates != null || settings != null || monitorTargets != null || monitorPoints != null || guard != null
}
