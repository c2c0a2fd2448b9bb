/*
 * Exposes a composable lambda that draws the info drawable through the shared main-page entry
 * icon.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.MainPageEntryIcon

val infoIcon =
    @Composable { MainPageEntryIcon(iconRes = R.drawable.ic_ph_info) }
