/*
 * Shows a status card with the message for a history loading failure reason, padded 12 dp below.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason

@Composable
internal fun HistoryOverviewFailureItem(
    failureReason: AppOpHistoryFailureReason,
) {
    HistoryStatusCard(historyFailureMessage(failureReason), Modifier.padding(bottom = 12.dp))
}
