package dev.gallanix.appopsnext.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import java.util.Locale

/** Material's default type scale, for languages without a tuned one. */
val AppDefaultTypography = Typography()

/**
 * English: no extra tracking on body and label text and slightly tighter lines, so dense rows fit.
 */
val CompactEnglishTypography = AppDefaultTypography.run {
    fun TextStyle.compact() = copy(letterSpacing = 0.em, lineHeight = fontSize * 1.3f)
    copy(
        bodyLarge = bodyLarge.compact(),
        bodyMedium = bodyMedium.compact(),
        bodySmall = bodySmall.compact(),
        labelLarge = labelLarge.compact(),
        labelMedium = labelMedium.compact(),
        labelSmall = labelSmall.compact(),
    )
}

/**
 * Chinese: Han glyphs look heavier and taller than Latin ones, so headings drop one weight and
 * body text gets more line height.
 */
val BalancedChineseTypography = AppDefaultTypography.run {
    fun TextStyle.airy() = copy(letterSpacing = 0.em, lineHeight = fontSize * 1.6f)
    copy(
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Normal),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.Normal),
        titleSmall = titleSmall.copy(fontWeight = FontWeight.Normal),
        bodyLarge = bodyLarge.airy(),
        bodyMedium = bodyMedium.airy(),
        bodySmall = bodySmall.airy(),
    )
}

/** Weight of main-page headings; lighter for Chinese, where bold Han glyphs look crowded. */
@Composable
fun mainPageHeadingWeight(): FontWeight =
    if (LocalConfiguration.current.locales[0]?.language == Locale.CHINESE.language) {
        FontWeight.Medium
    } else {
        FontWeight.SemiBold
    }
