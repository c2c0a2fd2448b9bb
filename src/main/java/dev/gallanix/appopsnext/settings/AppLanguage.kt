package dev.gallanix.appopsnext.settings

/**
 * App language; [languageTags] is the tag list given to the platform, empty for the system
 * language.
 */
enum class AppLanguage(val languageTags: String) {
    SYSTEM(""),
    SIMPLIFIED_CHINESE("zh-CN"),
    ENGLISH("en");

    companion object {
        /**
         * Reads the first tag only; an empty list or an unknown language gives SYSTEM.
         */
        fun fromLanguageTags(tags: String): AppLanguage {
            val language = tags.substringBefore(',').substringBefore('-').lowercase()
            return when (language) {
                "zh" -> SIMPLIFIED_CHINESE
                "en" -> ENGLISH
                else -> SYSTEM
            }
        }
    }
}
