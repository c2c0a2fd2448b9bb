package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Clicking the button calls onBack directly, with no state of its own.
        IconButton(onClick = onBack, content = ComposableSingletons.lambda_1714592492)
    }
}
