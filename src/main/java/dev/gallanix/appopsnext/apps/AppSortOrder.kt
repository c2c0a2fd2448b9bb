/*
 * Orders apps by one key: NAME keeps the given order, and the time keys sort newest first.
 */
package dev.gallanix.appopsnext.apps

import dev.gallanix.appopsnext.apps.model.InstalledApp

enum class AppSortOrder {
    NAME,
    INSTALL_TIME,
    UPDATE_TIME;

    fun sort(apps: List<InstalledApp>): List<InstalledApp> = when (this) {
        NAME -> apps
        // Descending over nullsFirst puts missing times last, so times 5, null, 9 become 9, 5,
        // null.
        INSTALL_TIME -> apps.sortedWith(
            compareByDescending<InstalledApp, Long?>(nullsFirst(naturalOrder<Long>())) {
                it.firstInstallTimeMillis
            }
        )
        UPDATE_TIME -> apps.sortedWith(
            compareByDescending<InstalledApp, Long?>(nullsFirst(naturalOrder<Long>())) {
                it.lastUpdateTimeMillis
            }
        )
    }

    companion object {
        /**
         * The match is exact and case-sensitive, and a null or unknown name gives null.
         */
        fun fromName(name: String?): AppSortOrder? = entries.firstOrNull { it.name == name }
    }
}
