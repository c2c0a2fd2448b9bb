/*
 * Shows the failure message for a history read as a status card.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason

@Composable
internal fun FailureReasonSection(
    reason: AppOpHistoryFailureReason,
) {
    // historyFailureMessage turns the reason into the text, and the card adds the usual 12 dp gap
    // below it.
    HistoryStatusCard(
        historyFailureMessage(reason),
        modifier = Modifier.padding(bottom = 12.dp)
    )
}
