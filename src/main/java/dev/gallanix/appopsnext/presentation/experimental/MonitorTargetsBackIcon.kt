package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Navigation icon that invokes onBack. */
private class MonitorTargetsBackIcon(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onBack is passed directly as the click handler, so each tap calls it once.
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$MonitorTargetsScreenKt`.INSTANCE.`getLambda$320284494$app_release`(),
        )
    }
}
