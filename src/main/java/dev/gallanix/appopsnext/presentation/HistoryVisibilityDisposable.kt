/*
 * Compose effect result that reports history as not visible by passing false when the effect is
 * disposed.
 */
package dev.gallanix.appopsnext.presentation

import androidx.compose.runtime.DisposableEffectResult

class HistoryVisibilityDisposable(
    private val onHistoryVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onHistoryVisibilityChanged(false)
    }
}
