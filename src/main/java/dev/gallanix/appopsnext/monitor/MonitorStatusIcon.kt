/*
 * Draws a 96-pixel square bitmap icon: the monitor drawable, plus a white bold count when the
 * count is positive. With no count the drawable fills the square; otherwise it shrinks into the
 * top-left corner and the count, capped as "99+", sits right-aligned in the bottom-right corner.
 */
package dev.gallanix.appopsnext.monitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon

import androidx.core.content.res.ResourcesCompat

import dev.gallanix.appopsnext.R

object MonitorStatusIcon {
    private const val MAX_COUNT = 99
    private const val ICON_SIZE_PX = 96

    fun create(context: Context, count: Int): Icon {
        val bitmap = Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val label = when {
            count <= 0 -> null
            // For example, 150 becomes "99+", whose three characters pick the smallest scales
            // below.
            count > MAX_COUNT -> "99+"
            else -> count.toString()
        }
        val baseIcon = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.ic_notification_monitor,
            null,
        )
        // Shrink the base icon as the badge text gets longer
        val baseSize = ICON_SIZE_PX * when (label?.length) {
            null -> 1.0f
            1 -> 0.74f
            2 -> 0.64f
            else -> 0.56f
        }
        // Example: a two-digit label gives 96 * 0.64 = 61.44, truncated to 61 pixels and anchored
        // at the origin.
        baseIcon?.setBounds(0, 0, baseSize.toInt(), baseSize.toInt())
        baseIcon?.draw(canvas)

        if (label != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = ICON_SIZE_PX * when (label.length) {
                    1 -> 0.52f
                    2 -> 0.44f
                    else -> 0.36f
                }
                textAlign = Paint.Align.RIGHT
            }
            // With right alignment, x marks the text's right edge, and y (about 94) is its
            // baseline.
            canvas.drawText(
                label,
                ICON_SIZE_PX * 0.99f,
                ICON_SIZE_PX * 0.98f,
                paint,
            )
        }

        return Icon.createWithBitmap(bitmap)
    }

}
