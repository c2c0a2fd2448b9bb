package dev.gallanix.appopsnext.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import kotlin.math.hypot
import kotlin.math.max

/** The running app's [ThemeTransition]; null outside [ThemeTransitionHost]. */
val LocalThemeTransition = staticCompositionLocalOf<ThemeTransition?> { null }

/**
 * Records [content] into the transition's layer, reports the applied dark mode to it, and while a
 * switch runs draws the old-theme frame over the new one outside a circle that grows from the
 * switch's origin (the centre when it has none).
 */
@Composable
fun ThemeTransitionHost(content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val layer = rememberGraphicsLayer()
    val transition = remember(scope, layer) { ThemeTransition(scope, layer) }
    val dark = isSystemInDarkTheme()
    // After the composition that used the new theme has applied, so the frame behind a reveal is
    // already drawn in it.
    SideEffect { transition.currentDark = dark }

    CompositionLocalProvider(LocalThemeTransition provides transition) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    transition.layer.record { this@drawWithContent.drawContent() }
                    drawLayer(transition.layer)
                    val old = transition.snapshot ?: return@drawWithContent
                    val center = transition.origin.takeIf { it.isSpecified } ?: size.center
                    val farthest = max(
                        max(hypot(center.x, center.y), hypot(size.width - center.x, center.y)),
                        max(hypot(center.x, size.height - center.y), hypot(size.width - center.x, size.height - center.y)),
                    )
                    val hole = Path().apply {
                        addOval(Rect(center, farthest * transition.progress.value))
                    }
                    clipPath(hole, ClipOp.Difference) {
                        drawImage(old, topLeft = Offset.Zero)
                    }
                },
        ) {
            content()
        }
    }
}
