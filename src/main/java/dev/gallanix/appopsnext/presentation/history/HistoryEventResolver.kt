/*
 * Pairs each history event with its installed app. It skips events whose package is not installed,
 * whose uid differs from the app's uid, or that belong to a system app while hideSystemApps is
 * set.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent

object HistoryEventResolver {
    fun resolve(
        events: List<AppOpHistoryEvent>,
        installedApps: List<InstalledApp>,
        hideSystemApps: Boolean,
    ): List<ResolvedHistoryEvent> {
        val appsByPackage = installedApps.associateBy { it.packageName }
        return events.mapNotNull { event ->
            val app = appsByPackage[event.packageName] ?: return@mapNotNull null
            if (app.uid != event.uid) return@mapNotNull null
            if (hideSystemApps && app.isSystemApp) return@mapNotNull null
            ResolvedHistoryEvent(event, app)
        }
    }
}
