/*
 * Passes the show-all flag and its change callback straight to CompactSwitch and keeps no state of
 * its own.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.presentation.components.CompactSwitch

@Composable
internal fun CompactSwitchContent(
    showAll: Boolean,
    requestShowAll: (Boolean) -> Unit,
) {
    CompactSwitch(
        checked = showAll,
        onCheckedChange = requestShowAll,
    )
}
