package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.presentation.components.CompactSwitch

class CompactSwitchContent(
    private val showAll: Boolean,
    private val requestShowAll: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The caller owns the checked state; toggles reach it only through requestShowAll.
        CompactSwitch(
            checked = showAll,
            onCheckedChange = requestShowAll,
        )
    }
}
