package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.gallanix.appopsnext.history.model.AppOpHistoryFailureReason

/**
 * Status card row showing the message for failureReason.
 */
private class HistoryOverviewFailureItem(
  private val failureReason: AppOpHistoryFailureReason,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    HistoryStatusCard(historyFailureMessage(failureReason))
  }
}
