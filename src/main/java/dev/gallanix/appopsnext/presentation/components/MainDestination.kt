package dev.gallanix.appopsnext.presentation.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dev.gallanix.appopsnext.R

/**
 * The four tabs of the bottom bar, in bar order.
 */
enum class MainDestination(@StringRes val labelRes: Int, @DrawableRes val iconRes: Int) {
    APPS(R.string.navigation_apps, R.drawable.ic_navigation_apps),
    TEMPLATES(R.string.navigation_templates, R.drawable.ic_navigation_templates),
    HISTORY(R.string.navigation_history, R.drawable.ic_navigation_history),
    SETTINGS(R.string.navigation_settings, R.drawable.ic_navigation_settings),
}
