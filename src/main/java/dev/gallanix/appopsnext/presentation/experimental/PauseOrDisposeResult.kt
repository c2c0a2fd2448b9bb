package dev.gallanix.appopsnext.presentation.experimental

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause/dispose effect that runs with the scope as its lifecycle owner and does no further work. */
class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Binds the scope as a LifecycleOwner and does nothing else, so pausing or disposing changes
     * no state.
     */
    override fun runPauseOrOnDisposeEffect() {
        @Suppress("UNUSED_VARIABLE")
        val owner: LifecycleOwner = scope
    }
}
