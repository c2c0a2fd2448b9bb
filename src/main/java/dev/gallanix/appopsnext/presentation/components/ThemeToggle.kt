/*
 * Draws a pill-shaped day/night switch on a Canvas, where one animated progress value from 0 to 1
 * drives the track colour, the body's sideways position, the fading sun rays and stars, and the
 * morph from a disc into a crescent. The caller owns the state: isDark sets the animation target
 * and taps report the flipped value through onDarkChange, so the switch only moves once the caller
 * passes the new isDark back in.
 */
package dev.gallanix.appopsnext.presentation.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 自前トグルボタン。押下時に 日中→夜間 で太陽→月、夜間→日中 で月→太陽へ連続的にアニメーションする。
 *
 * 形を直接描き、1 本のアニメ値で位置と姿をまとめて補間する。
 */
@Composable
fun ThemeToggle(
    isDark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // 0f（日中＝太陽＋明）↔ 1f（夜間＝月＋暗）。見た目一体化（morph）と移動を 1 本のアニメ値で同時に駆動する
    val progress by animateFloatAsState(
        targetValue = if (isDark) 1f else 0f,
        animationSpec = tween(durationMillis = 350),
        label = "themeToggle",
    )

    Canvas(
        modifier = modifier
            // Material3 の最小タッチ領域をタップ判定側で確保し、見た目は 46x28dp の寸法のままにする
            .minimumInteractiveComponentSize()
            .size(width = 46.dp, height = 28.dp)
            .clip(RoundedCornerShape(50))
            .toggleable(
                value = isDark,
                role = Role.Switch,
                onValueChange = onDarkChange,
            )
            .semantics { this.contentDescription = contentDescription },
    ) {
        val w = size.width
        val h = size.height
        // Padding is 18% of the height, so on a 46x28 canvas (in dp units) padding is about 5.04,
        // radius about 8.96, and the body centre travels from 14 to 32, keeping padding plus a
        // full radius from each end.
        val trackPadding = h * 0.18f
        val radius = h / 2f - trackPadding
        val bodyStart = trackPadding + radius
        val bodyEnd = w - trackPadding - radius

        // トラック（丸カプセル）: 日中の淡い橙 → 夜間の暗い青 を連続補間で滑らかに切り替える
        drawRoundRect(
            color = lerp(DayTrack, NightTrack, progress),
            cornerRadius = CornerRadius(h / 2f),
        )

        // 星は夜間（月側）にだけ徐々にフェードインする
        val starAlpha = ((progress - 0.5f) * 2f).coerceIn(0f, 1f)
        // At progress 0.5 or less starAlpha is 0 and the stars are skipped; at 0.75 it is 0.5, and
        // at 1 it is full. The second star uses 70% of that alpha.
        if (starAlpha > 0f) {
            drawCircle(StarColor.copy(alpha = starAlpha), h * 0.05f, Offset(h * 0.42f, h * 0.34f))
            drawCircle(StarColor.copy(alpha = starAlpha * 0.7f), h * 0.035f, Offset(h * 0.62f, h * 0.64f))
        }

        // 位置: 日中はトラック左端、夜間は右端へ progress の連続値に従って滑らかに補間する
        val bodyX = bodyStart + (bodyEnd - bodyStart) * progress
        val bodyY = h / 2f
        val bodyCenter = Offset(bodyX, bodyY)

        // 太陽の光線は日中（progress=0）にだけ見え、夜間に向けて消える
        val sunAlpha = 1f - (progress * 2f).coerceIn(0f, 1f)
        // sunAlpha is 1 at progress 0, 0.5 at 0.25 and 0 from 0.5 on, so rays and stars never show
        // at the same time.
        if (sunAlpha > 0f) {
            val innerRayRadius = radius * 0.66f
            // As sunAlpha falls the outer end moves in toward the inner one, so with sunAlpha 1
            // the rays span 0.66 to 0.86 of radius and with sunAlpha 0.5 they span 0.66 to 0.76.
            // Both stay outside the 0.46-radius daytime disc.
            val outerRayRadius = radius * (0.66f + 0.2f * sunAlpha)
            for (i in 0 until RAYS) {
                // With RAYS at 8 the rays sit 45 degrees apart, and the first one points right.
                val angle = 2 * PI * i / RAYS
                val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                drawLine(
                    color = SunColor.copy(alpha = sunAlpha),
                    start = bodyCenter + direction * innerRayRadius,
                    end = bodyCenter + direction * outerRayRadius,
                    strokeWidth = radius * 0.14f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // 太陽 ↔ 月のモーフ（日中＝小さめの円盤、夜間＝大きめの三日月）。
        // 共通の円から「もう 1 つの円をずらして控除」することで、progress に連続的に従う補間形になる
        val bodyRadius = radius * (0.46f + 0.28f * progress)
        val sunDisc = Path().apply { addOval(Rect(bodyCenter, bodyRadius)) }
        // 控除側の円は日中には右上の遠くにあり、progress に従って本体へ近づき、終端（progress=1.0）で右上に重なって三日月になる
        val crescentOffset = Offset(
            x = bodyRadius * (2.2f - 1.6f * progress),
            y = -bodyRadius * (1.6f - 1.2f * progress),
        )
        // The mask radius is 0.82 bodyRadius. At progress 0 its centre is about 2.72 bodyRadius
        // away, which is beyond the 1.82 sum of the radii, so nothing is cut. It begins to overlap
        // near progress 0.45, and at progress 1 it is about 0.72 away and cuts the upper right.
        val crescentMask = Path().apply {
            addOval(Rect(bodyCenter + crescentOffset, bodyRadius * 0.82f))
        }
        val celestialBody = Path().apply {
            // Difference keeps only the part of the disc outside the mask.
            op(sunDisc, crescentMask, PathOperation.Difference)
        }
        drawPath(path = celestialBody, color = lerp(SunColor, MoonColor, progress))
    }
}

private val DayTrack = Color(0xFFFFE6B0) // 日中トラック: 淡い橙
private val NightTrack = Color(0xFF2C3242) // 夜間トラック: 暗い青

private val SunColor = Color(0xFFF5A300) // 太陽・光線: 明るいアンバー
private val MoonColor = Color(0xFFF1EBD8) // 月: やわらかい淡色（暗いトラック上で読める）
private val StarColor = Color(0xFFF1EBD8)

/**
 * The ray angles are spaced 360/RAYS degrees apart.
 */
private const val RAYS = 8
