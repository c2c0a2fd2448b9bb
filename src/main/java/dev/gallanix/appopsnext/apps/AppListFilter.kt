/*
 * Drops system apps only when hideSystemApps is set, then keeps apps whose label or package name
 * contains the trimmed query, ignoring case. Input order is kept.
 */
package dev.gallanix.appopsnext.apps

import dev.gallanix.appopsnext.apps.model.InstalledApp

object AppListFilter {
    fun apply(
        apps: List<InstalledApp>,
        query: String,
        hideSystemApps: Boolean = false
    ): List<InstalledApp> {
        // Trimming makes a whitespace-only query blank, so it matches every app.
        val normalizedQuery = query.trim()

        return apps.filterNot { it.isSystemApp && hideSystemApps }
            .filter { app ->
                normalizedQuery.isBlank() || app.label.contains(
                    normalizedQuery,
                    ignoreCase = true
                ) || app.packageName.contains(
                    normalizedQuery,
                    ignoreCase = true
                )
            }
    }
}
