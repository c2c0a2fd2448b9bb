package dev.gallanix.appopsnext.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the "reveal" animation shown when light/dark switches.
 *
 * The app content to animate is recorded into [layer] (a graphics layer owned by the caller).
 * When `switchTo` requests a mode change, we:
 *  1. Snapshot the layer into an [ImageBitmap] — this is the *old* theme frame.
 *  2. Apply the actual mode change via the supplied change lambda. This only *requests* the
 *     switch; the new theme applies asynchronously.
 *  3. Wait (bounded) until the new mode has been reported through [currentDark], so the frame
 *     behind the overlay is already the *new* theme.
 *  4. Animate [progress] from 0 to 1 starting at the given origin. The caller draws [snapshot]
 *     over the new content according to [origin] and [progress].
 *
 * Uses [withFrameNanos] (frame-driven) to let frames elapse before the reveal starts.
 */
class ThemeTransition(
    private val scope: CoroutineScope,
    internal val layer: GraphicsLayer,
) {
    private var job: Job? = null

    /** The old-theme frame, or null while no transition is animating. */
    internal var snapshot: ImageBitmap? by mutableStateOf(null)
        private set

    /** Center of the reveal (the tapped pixel), or [Offset.Unspecified]. */
    internal var origin: Offset by mutableStateOf(Offset.Unspecified)
        private set

    /** Reveal progress, animated from 0 to 1. */
    internal val progress = Animatable(0f)

    /** Mirrors the theme mode once it has applied, so `switchTo` can detect when it is safe to reveal. */
    internal var currentDark by mutableStateOf(false)

    /**
     * Flip to [dark] mode, animating the reveal from [origin].
     * When [dark] already equals the current mode or a transition is already animating, the change
     * is applied directly without a reveal.
     */
    fun switchTo(dark: Boolean, origin: Offset = Offset.Unspecified, change: () -> Unit) {
        // A running job means a snapshot is already showing; a second reveal would cover it with a
        // frame taken mid-animation.
        if (dark == currentDark || job?.isActive == true) {
            // Same mode or already mid-transition: just apply the change, no stacked second reveal.
            change()
            return
        }
        job = scope.launch {
            // Any failure to capture falls back to a plain switch with no overlay.
            val shot = runCatching { layer.toImageBitmap() }.getOrNull()
            if (shot == null) {
                // Couldn't snapshot — still apply the change.
                change()
                return@launch
            }
            this@ThemeTransition.origin = origin
            // Reset before the snapshot is published: progress still sits at 1 from the previous
            // reveal, and a non-null snapshot is what makes the overlay draw.
            progress.snapTo(0f)
            snapshot = shot // old-theme frame now covers the new theme
            try {
                change() // request the switch — applies asynchronously

                // Wait for the new mode to actually apply (bounded, so the reveal can't hang), then
                // let two frames elapse so the new theme is drawn into the layer before we reveal it.
                withTimeoutOrNull(NEW_MODE_TIMEOUT_MILLIS) {
                    // The flow emits the current value first, so this returns at once if the mode
                    // has already applied. On timeout the reveal runs anyway, possibly over the
                    // old theme.
                    snapshotFlow { currentDark }.first { it == dark }
                }
                withFrameNanos { }
                withFrameNanos { }

                progress.animateTo(1f, tween(REVEAL_MILLIS, easing = FastOutSlowInEasing))
            } finally {
                // Runs on completion, cancellation or failure, so the old-theme frame never stays
                // stuck over the content. Progress is left at 1 until the next switch snaps it
                // back.
                snapshot = null
            }
        }
    }

    private companion object {
        const val REVEAL_MILLIS = 450
        /**
         * Upper bound on waiting for currentDark to report the new mode.
         */
        const val NEW_MODE_TIMEOUT_MILLIS = 1000L
    }
}
