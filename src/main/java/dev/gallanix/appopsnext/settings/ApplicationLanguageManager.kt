/*
 * Reads and writes the per-app locale list through the system LocaleManager, converting between
 * language tag strings and AppLanguage values in both directions.
 */
package dev.gallanix.appopsnext.settings

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList

/**
 * Bridges the user's language choice to [LocaleManager].
 */
class ApplicationLanguageManager(context: Context) {
    private val localeManager = context.getSystemService(LocaleManager::class.java)

    fun currentLanguage(): AppLanguage = AppLanguage.fromLanguageTags(
        localeManager!!.applicationLocales.toLanguageTags(),
    )

    fun setLanguage(language: AppLanguage) {
        // Assigning the list replaces the app's locales as a whole rather than adding to them.
        localeManager!!.applicationLocales = LocaleList.forLanguageTags(language.languageTags)
    }
}
