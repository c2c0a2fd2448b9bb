/*
 * Wraps content in a Material 3 theme built from the device's dynamic colors, reshaped for dark or
 * light mode, with a typography picked from the primary system language. It also sets the status
 * and navigation bar appearance to match the mode, then hands the content to ThemeTransitionHost.
 */
package dev.gallanix.appopsnext.ui.theme

import android.app.Activity
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import java.util.Locale

@Composable
fun AppOpsNextTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Only the primary locale's language code picks the typography below; a null language falls to
    // the default.
    val systemLanguage = configuration.locales[0]?.language
    val baseColorScheme = if (darkTheme) {
        dynamicDarkColorScheme(context)
    } else {
        dynamicLightColorScheme(context)
    }
    val colorScheme = if (darkTheme) {
        // In dark mode the lowest surface container becomes both background and surface.
        val deepSurface = baseColorScheme.surfaceContainerLowest
        // primaryContainer is moved 40% of the way from surfaceContainerHighest toward the base
        // primaryContainer, which mutes it; surfaceContainerLowest takes the surfaceContainer
        // color.
        baseColorScheme.copy(
            primaryContainer = lerp(
                baseColorScheme.surfaceContainerHighest,
                baseColorScheme.primaryContainer,
                0.4f,
            ),
            background = deepSurface,
            surface = deepSurface,
            surfaceContainerHigh = baseColorScheme.surfaceContainerHigh,
            surfaceContainerLowest = baseColorScheme.surfaceContainer,
        )
    } else {
        // Light mode uses surfaceContainerLow for both background and surface.
        baseColorScheme.copy(
            background = baseColorScheme.surfaceContainerLow,
            surface = baseColorScheme.surfaceContainerLow,
            surfaceContainerLowest = baseColorScheme.surfaceContainerLowest,
        )
    }
    val view = LocalView.current
    // Skipped when the view reports edit mode, as in tooling previews.
    if (!view.isInEditMode) {
        SideEffect {
            // SideEffect runs after each successful composition; the safe calls make it do nothing
            // if the context is not an Activity.
            val activity = view.context as? Activity
            val controller = activity?.window?.insetsController
            // The mask covers both light-bar flags: dark mode passes 0 to clear them, and light
            // mode sets both so the bar icons draw dark.
            controller?.setSystemBarsAppearance(
                if (darkTheme) 0 else APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS,
                APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = when (systemLanguage) {
            // Compares language codes only, so any regional variant of English or Chinese selects
            // the matching typography.
            Locale.ENGLISH.language -> CompactEnglishTypography
            Locale.CHINESE.language -> BalancedChineseTypography
            else -> AppDefaultTypography
        },
    ) {
        ThemeTransitionHost(content = content)
    }
}
