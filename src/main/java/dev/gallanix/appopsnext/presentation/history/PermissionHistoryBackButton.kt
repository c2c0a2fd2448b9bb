package dev.gallanix.appopsnext.presentation.history

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer

internal class PermissionHistoryBackButton(
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    /**
     * A click calls onBack directly. No state is changed here.
     */
    override fun invoke(composer: Composer, changed: Int) {
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsHistoryScreen.lambda_850297873,
        )
    }
}
