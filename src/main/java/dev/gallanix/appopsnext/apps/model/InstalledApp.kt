/*
 * Describes one installed app; its user id and install and update times default to null.
 */
package dev.gallanix.appopsnext.apps.model

data class InstalledApp(
    val label: String,
    val packageName: String,
    val uid: Int,
    val isSystemApp: Boolean,
    val userId: Int? = null,
    val firstInstallTimeMillis: Long? = null,
    val lastUpdateTimeMillis: Long? = null,
)
