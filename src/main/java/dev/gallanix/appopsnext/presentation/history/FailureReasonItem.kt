package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason

/**
 * Renders the failure reason as a status card, with its text built by historyFailureMessage.
 */
private class FailureReasonItem(
    private val failureReason: AppOpHistoryFailureReason
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HistoryStatusCard(
            historyFailureMessage(failureReason),
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }
}
