/*
 * Applies an AppTheme by passing its night mode constant to UiModeManager as the app-specific
 * night mode.
 */
package dev.gallanix.appopsnext.settings

import android.app.UiModeManager
import android.content.Context

class ApplicationThemeManager(context: Context) {
    private val uiModeManager = context.getSystemService(UiModeManager::class.java)

    fun setTheme(theme: AppTheme) {
        uiModeManager!!.setApplicationNightMode(theme.nightMode)
    }
}
