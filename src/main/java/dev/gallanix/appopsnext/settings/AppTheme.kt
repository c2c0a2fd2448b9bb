package dev.gallanix.appopsnext.settings

import android.app.UiModeManager

/**
 * App theme, mapped to the night mode passed to [UiModeManager].
 */
enum class AppTheme(val nightMode: Int) {
    SYSTEM(UiModeManager.MODE_NIGHT_AUTO),
    LIGHT(UiModeManager.MODE_NIGHT_NO),
    DARK(UiModeManager.MODE_NIGHT_YES);

    companion object {
        /**
         * Matches the exact, case-sensitive name; null or unknown names give null, not SYSTEM.
         */
        fun fromName(name: String?): AppTheme? = entries.firstOrNull { it.name == name }
    }
}
