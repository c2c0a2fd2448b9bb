/*
 * Draws a status icon whose drawable and tint follow a StatusVisual value. StatusGlyph picks both
 * from the status, and StatusGlyphBlock centres it on a fixed rounded tile.
 */
package dev.gallanix.appopsnext.presentation.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

@Composable
fun StatusGlyph(status: StatusVisual, modifier: Modifier = Modifier) {
    // WARNING and ERROR share one drawable, so only the tint tells them apart.
    val icon = when (status) {
        StatusVisual.NEUTRAL -> R.drawable.ic_ph_info
        StatusVisual.SUCCESS -> R.drawable.ic_ph_check_circle
        StatusVisual.WARNING,
        StatusVisual.ERROR -> R.drawable.ic_ph_warning_circle
    }
    // Uses the system dark setting, not the app theme, to pick between the fixed colours below.
    val isDark = isSystemInDarkTheme()
    val tint = when (status) {
        StatusVisual.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
        // SUCCESS and WARNING use fixed colours, one per light or dark mode; NEUTRAL and ERROR
        // take theme colours.
        StatusVisual.SUCCESS -> if (isDark) Color(0xFF85D7A5) else Color(0xFF20774A)
        StatusVisual.WARNING -> if (isDark) Color(0xFFFFD182) else Color(0xFF926300)
        StatusVisual.ERROR -> MaterialTheme.colorScheme.error
    }
    // A null contentDescription marks the icon as decorative for accessibility.
    Icon(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier,
        tint = tint,
    )
}

@Composable
fun StatusGlyphBlock(status: StatusVisual) {
    Surface(
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A 22dp glyph centred in the 44dp tile leaves 11dp on each side.
            StatusGlyph(status = status, modifier = Modifier.size(22.dp))
        }
    }
}
