/*
 * Fades the top edge of a lazy list's drawn content, but only while the list can scroll backward.
 * graphicsLayer first puts the content in its own offscreen layer. drawWithContent then draws the
 * content and masks its top strip with a gradient, so only that layer's pixels are thinned.
 */
package dev.gallanix.appopsnext.presentation.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 上端に、上方向へスクロール可能なときだけ一定範囲のフェードを適用するModifier。
 * drawWithContentとDstInの併用で、描画済みコンテンツそのものを透過させるように合成している。
 */
fun Modifier.topFadingEdge(
    state: LazyListState,
    height: Dp = 16.dp,
): Modifier = this.graphicsLayer {
    // Offscreenレイヤーを強制し、drawWithContent内のBlendMode.DstInをこのレイヤー内だけで合成させる
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithContent {
    // The state is read during drawing, so the fade appears or disappears as the list scrolls.
    val canScroll = state.canScrollBackward
    // The content has to be drawn before the mask, because DstIn keeps only the existing pixels
    // and scales them by the mask's alpha.
    drawContent()

    if (canScroll) {
        // Alpha rises from 0 at the top to 1 at heightPx, so with the default 16dp the content at
        // the 8dp line keeps half its opacity.
        val heightPx = height.toPx()
        // 描画済みコンテンツの上に、Transparent(完全に削る) -> Black(完全に残す)のアルファマスクをBlendMode.DstInで被せ、
        // 上端ほど透過させる。
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, Color.Black),
                startY = 0f,
                endY = heightPx
            ),
            size = Size(size.width, heightPx),
            blendMode = BlendMode.DstIn
        )
    }
}
